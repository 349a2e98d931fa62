/*
 * Serializable holder of four display strings: date, price, first and second.
 */
package com.zennelio.app.data;

import java.io.Serializable;

public class HistoryItem implements Serializable {

	public String date;
	public String price;
	public String second;
	public String first;

}
