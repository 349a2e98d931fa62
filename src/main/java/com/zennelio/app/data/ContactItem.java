/*
 * Pairs a contact's name with a phone number.
 */
package com.zennelio.app.data;

public class ContactItem {
	public String name;
	public String phone;
}
