/*
 * A message stored by ORMLite with its Date and text; outMessage starts false on each new
 * instance.
 */
package com.zennelio.app.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class MessageItem {

	@DatabaseField
	public Date messageDate;

	@DatabaseField
	public String message;

	@DatabaseField
	public boolean outMessage = false;

	
}
