/*
 * Pairs a drawer entry's label with an image resource id, both set by the constructor.
 */
package com.zennelio.app.data;

public class NavigationDrawerItem {

	public String item;
	public int item_image_resource;
	
	public NavigationDrawerItem(String item, int item_image_resource) {
		this.item = item;
		this.item_image_resource = item_image_resource;
	}
	
}
