/*
 * A transaction record that Jackson fills from snake_case JSON keys and ORMLite stores, keyed by
 * id. TransactionsAdapter filters on trans_date and service and shows product_name, mobile_no,
 * trans_amount and the time with the date. The camelCase fields and isDrd carry no annotations, so
 * they are not table columns.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class TransactionItem implements Serializable {

	@JsonProperty
	@DatabaseField
	public String vendor_id;

	@JsonProperty
	@DatabaseField
	public String service;

	@JsonProperty
	@DatabaseField
	public String trans_id;

	@JsonProperty
	@DatabaseField
	public String trans_type;

	@JsonProperty
	@DatabaseField
	public String trans_cost;

	@JsonProperty
	@DatabaseField
	public String trans_amount;

	/**
	 * Matched exactly by TransactionsAdapter's date filter and shown after trans_time.
	 */
	@JsonProperty
	@DatabaseField
	public String trans_date;

	@JsonProperty
	@DatabaseField
	public String trans_time;

	@JsonProperty
	@DatabaseField
	public String product_name;

	@JsonProperty
	@DatabaseField
	public String prod_id;

	@JsonProperty
	@DatabaseField
	public String trans_status;

	@JsonProperty
	@DatabaseField
	public String type;

	@JsonProperty
	@DatabaseField
	public String serial_number;

	@JsonProperty
	@DatabaseField
	public String mobile_no;
	
	@JsonProperty
	@DatabaseField
	public String commission;

	/**
	 * These camelCase fields have no database column and so are not saved with the row.
	 */
	public String productName;
	public String productId;
	public String serviceName;
	public String providerName;
	public String mobileNo;
	public String providerId;
	/**
	 * Starts false on each new instance.
	 */
	public boolean isDrd = false;

	/**
	 * Primary key; ORMLite finds it by id = true, not by its place in the class.
	 */
	@JsonProperty
	@DatabaseField(id = true)
	public String id;

}
