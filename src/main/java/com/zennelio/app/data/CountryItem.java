/*
 * A country with its name and id, parsed from JSON by Jackson and stored as a table row by
 * ORMLite. toString returns the name, so anything that shows the item through toString shows the
 * name.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class CountryItem {

	@JsonProperty
	@DatabaseField
	public String name;
	
	@JsonProperty
	@DatabaseField
	public String id;
	
	@Override
	public String toString() {
		return name;
	}
}
