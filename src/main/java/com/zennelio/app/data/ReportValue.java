/*
 * One report row from JSON: a sum with the date, week or provider it belongs to.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ReportValue {

	@JsonProperty
	public String sum;
	
	@JsonProperty
	public String trans_date;

	@JsonProperty
	public String date;

	@JsonProperty
	public String week_of_year;

	@JsonProperty
	public String provider;
	
	/**
	 * Numeric counterpart of the string sum; starts at 0.
	 */
	public float sumFloat = 0f;
}
