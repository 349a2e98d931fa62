/*
 * Plain holder of a notification's id, vendor id, status, message and date, all strings.
 */
package com.zennelio.app.data;

public class NotificationItem {
	
	public String id;
	public String vendor_id;
	public String status;
	public String message;
	public String date;

}
