/*
 * User account details from JSON: id, locale, username, status, mobile number, national id,
 * passcode, key, title, names, birth date, email, referral code and rating. Unknown keys are
 * ignored, and because it is Serializable the whole object can be passed as an extra or written to
 * a stream.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UserInfo implements Serializable {

	@JsonProperty
	public String id;
	
	@JsonProperty
	public String locale;
	
	@JsonProperty
	public String username;
	
	@JsonProperty
	public String status;
	
	@JsonProperty
	public String mobile_no;
	
	@JsonProperty
	public String national_id;
	
	@JsonProperty
	public String passcode;
	
	@JsonProperty
	public String key;
	
	@JsonProperty
	public String title;
	
	@JsonProperty
	public String firstname;
	
	@JsonProperty
	public String surname;
	
	@JsonProperty
	public String date_of_birth;
	
	@JsonProperty
	public String email;
	
	@JsonProperty
	public String referral_code;

	@JsonProperty
	public String rating;
	
}
