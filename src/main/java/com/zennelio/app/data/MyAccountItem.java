/*
 * Account summary parsed from JSON: balances, commission, limits, subscription, status and
 * currency settings. Every value is a String, so numeric fields need parsing before arithmetic.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MyAccountItem {

	@JsonProperty
	public String id;
	
	@JsonProperty
	public String vendor_id;
	
	@JsonProperty
	public String vending_balance;
	
	/**
	 * Kept when the JSON lacks this key; with "%.2f", 12.5 formats as "12.50".
	 */
	@JsonProperty
	public String currency_format = "%.2f";
	
	/**
	 * Default prefix, kept when the key is absent; an explicit JSON null replaces it.
	 */
	@JsonProperty
	public String currency_prefix = "R";
	
	@JsonProperty
	public String currency_smallest_unit;
	
	@JsonProperty
	public String currency_name;
	
	@JsonProperty
	public String saicom_balance;
	
	@JsonProperty
	public String commission;
	
	@JsonProperty
	public String date_time;
	
	@JsonProperty
	public String version;
	
	@JsonProperty
	public String time_zone_offset;
	
	@JsonProperty
	public String credit_limit;
	
	@JsonProperty
	public String subscription_fee;
	
	@JsonProperty
	public String subscription_prod_id;
	
	@JsonProperty
	public String status;
	
	@JsonProperty
	public String trans_status;
	
	@JsonProperty
	public String minimum_deposit;
	
	@JsonProperty
	public String end_date;
	
	@JsonProperty
	public String rating;
	
	@JsonProperty
	public String plan;
	
}
