/*
 * Serializable holder for registration details: username, names, date of birth, email and gender.
 */
package com.zennelio.app.data;

import java.io.Serializable;

public class RegisterItem implements Serializable {

	public String username;
	public String firstName;
	public String lastName;
	public String dob;
	public String email;
	public String gender;
	
}
