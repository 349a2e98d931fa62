/*
 * A user profile from JSON: username, display and personal names, email, mobile, referral code,
 * national id, birth date and title. Unknown keys are ignored, so extra fields in the response do
 * not fail parsing.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ProfileItem {

	@JsonProperty
	public String username;
	
	@JsonProperty
	public String name;
	
	@JsonProperty
	public String first_name;
	
	@JsonProperty
	public String surname;
	
	@JsonProperty
	public String email_address;
	
	@JsonProperty
	public String mobile_no;
	
	@JsonProperty
	public String referral_code;
	
	@JsonProperty
	public String national_id_no;
	
	@JsonProperty
	public String date_of_birth;
	
	@JsonProperty
	public String title;
	
}
