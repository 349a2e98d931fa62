/*
 * A FAQ entry read from JSON and stored with ORMLite, keyed by id. It is Serializable, so it can
 * be passed as an extra, and toString yields the question text.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class FaqItem implements Serializable {

	@JsonProperty
	@DatabaseField(id = true)
	public String id;
	
	@JsonProperty
	@DatabaseField
	public String category;
	
	@JsonProperty
	@DatabaseField
	public String question;
	
	@JsonProperty
	@DatabaseField
	public String answer;
	
	@Override
	public String toString() {
		return question;
	}
	
}
