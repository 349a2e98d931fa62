/*
 * Commission for a service, read from JSON and stored with ORMLite. name is the primary key, so
 * two entries with the same name share one row.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class ReportingCommissionValue {

	@JsonProperty
	@DatabaseField(id=true)
	public String name;
	
	@JsonProperty
	@DatabaseField
	public String type;
	
	@JsonProperty
	@DatabaseField
	public String service;
	
	@JsonProperty
	@DatabaseField
	public String commission;
	
	@JsonProperty
	@DatabaseField
	public String vendor_id;
	
	/**
	 * Has no database annotation, so it is not a column; it starts false.
	 */
	public boolean header = false;
}
