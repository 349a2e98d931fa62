/*
 * An outlet's name with its street and city, parsed by Jackson with unknown keys ignored.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Outlet {
	@JsonProperty
	public String outlet;
	@JsonProperty
	public String street;
	@JsonProperty
	public String city;
}
