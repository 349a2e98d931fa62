/*
 * Holds one bank account record that Jackson fills from JSON keys of the same names, ignoring
 * unknown keys.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BankDetailsItem {

	@JsonProperty
	public String id;
	
	@JsonProperty
	public String account_name;
	
	@JsonProperty
	public String account_no;
	
	@JsonProperty
	public String bank_name;
	
	@JsonProperty
	public String bank_reference;
	
	@JsonProperty
	public String branch_code;
	
}
