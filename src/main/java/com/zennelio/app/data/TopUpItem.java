/*
 * A wallet top-up record read from JSON and stored by ORMLite with id as the primary key.
 * TopupsAdapter filters on topup_date and service and shows method, account number, amount and
 * date.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class TopUpItem implements Serializable {
	
	@JsonProperty
	@DatabaseField(id=true)
	public String id;
	
	@JsonProperty
	@DatabaseField
	public String wallet_account_no;
	
	@JsonProperty
	@DatabaseField
	public String vendor_id;
	
	@JsonProperty
	@DatabaseField
	public String service;
	
	/**
	 * Compared by exact string equality in TopupsAdapter's date filter.
	 */
	@JsonProperty
	@DatabaseField
	public String topup_date;
	
	@JsonProperty
	@DatabaseField
	public String topup_amount;
	
	@JsonProperty
	@DatabaseField
	public String topup_method;
	
	@JsonProperty
	@DatabaseField
	public String topup_fee;
	
}
