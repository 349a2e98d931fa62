/*
 * One stored type for provider, product and service entries. idType says which kind it is, and
 * getValue reads the matching name field. Jackson fills the names from the "provider" and
 * "product" keys.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class IdValue {
	
	/**
	 * Values for idType; only TYPE_PROVIDER changes what getValue returns.
	 */
	public static final int TYPE_PROVIDER = 1;
	public static final int TYPE_PRODUCT = 2;
	public static final int TYPE_SERVICE = 3;
	
	@JsonProperty
	@DatabaseField
	public String id;
	
	@DatabaseField
	public String parentId;

	@DatabaseField
	public int idType;
	
	@JsonProperty
	@DatabaseField
	public String type;

	@JsonProperty("provider")
	@DatabaseField
	public String value;
	
	@JsonProperty("product")
	@DatabaseField
	public String value2;
	
	@JsonProperty
	public String amount;

	/**
	 * idType 1 returns value; any other idType, including the default 0, returns value2.
	 */
	public String getValue() {
		return idType == TYPE_PROVIDER ? value : value2;
	}
	
	/**
	 * Maps the feed's type label to an action name: null and "Pin" give "buyVoucher", "Data
	 * Bundle" gives "directRechargeData", and an unlisted label comes back unchanged.
	 */
	public String getProductType() {
		if (type == null) return "buyVoucher";
		if (type.equals("Pin")) return "buyVoucher";
		if (type.equals("Pinless")) return "directRechargeAirtime";
		if (type.equals("Data Bundle")) return "directRechargeData";
		if (type.equals("Electricity") || type.equals("buyElectricity")) return "buyElectricity";
		if (type.equals("DSTV")) return "dstv";
		return type;
	}
	
	@Override
	public String toString() {
		return value;
	}
	
	
}
