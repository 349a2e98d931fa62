// Stand-in for the Facebook SDK 3.x (a sign-in service that can't be reached here): the profile
// fields the app reads.
package com.facebook.model;

public interface GraphUser {
	String getFirstName();

	String getLastName();

	String getUsername();

	String getBirthday();

	Object getProperty(String propertyName);
}
