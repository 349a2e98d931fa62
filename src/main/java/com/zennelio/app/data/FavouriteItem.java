/*
 * A saved favourite holding provider, account reference, mobile number and the holder's title and
 * names. Jackson reads it from JSON, ORMLite stores it, and it is Serializable.
 */
package com.zennelio.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class FavouriteItem implements Serializable {

	@JsonProperty
	@DatabaseField(id = true)
	public String id;
	
	@JsonProperty
	@DatabaseField
	public String fav_provider;
	
	@JsonProperty
	@DatabaseField
	public String fav_acc_ref;
	
	@JsonProperty
	@DatabaseField
	public String fav_mobile_tel;
	
	@JsonProperty
	@DatabaseField
	public String fav_title;
	
	@JsonProperty
	@DatabaseField
	public String fav_first_name;
	
	@JsonProperty
	@DatabaseField
	public String fav_surname;
	
}
