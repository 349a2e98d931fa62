/*
 * Persists the signed-in account, user and profile as JSON strings, plus a live-chat user name, in
 * the app's default SharedPreferences, and turns the stored JSON back into MyAccountItem, UserInfo
 * and ProfileItem objects with Jackson. Setters store raw strings that the parse methods read
 * later, so a value must be saved as matching JSON before its parse method can return an object.
 * Every getter and parse method swallows failures and returns null, so callers see the same null
 * for a missing key as for a read or parse error.
 */
package com.zennelio.app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.data.ProfileItem;
import com.zennelio.app.data.UserInfo;

import java.io.IOException;

public class AppSettings {
	public static String getAccount(Context context){
		try{
			// The null default makes a key that was never set read as null.
			return getPrefs(context).getString("account", null);
		}
		catch(Exception e){}
		return null;
	}

	private static SharedPreferences getPrefs(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getUser(Context context){
		try{
			return getPrefs(context).getString("user", null);
		}
		catch(Exception e){}
		return null;
	}
	
	public static String getStoredLiveChatUserName(Context context){
		try{
			return getPrefs(context).getString("livechatusernamee", null);
		}
		catch(Exception e){}
		return null;
	}
	public static void setStoredLiveChatUserName(Context context, String s){
		try{
			// commit() writes synchronously and its boolean outcome is dropped; by the
			// SharedPreferences contract, passing null removes the key instead of storing a value.
			getPrefs(context).edit().putString("livechatusernamee", s).commit();
		}
		catch(Exception e){}
	}
	
	public static MyAccountItem parseAccount(Context activity){
		try {
			String account = getAccount(activity);
			if(account == null)
				return null;
			// A new ObjectMapper is built on each call; a string that fails to map to
			// MyAccountItem has its stack trace printed and yields null, the same as a missing
			// one.
			ObjectMapper om = new ObjectMapper();
			return om.readValue(account, MyAccountItem.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
		catch(Exception e){}
		
		return null;
	}

	public static UserInfo parseUser(Context activity){
		try {
			if(getUser(activity) == null)
				return null;
			ObjectMapper om = new ObjectMapper();
			return om.readValue(getUser(activity), UserInfo.class);
		} catch (JsonParseException e) {
		} catch (JsonMappingException e) {
		}
		catch(Exception e){}
		
		return null;
	}

	public static void setAccount(Context context, String s){
		try{
			getPrefs(context).edit().putString("account", s).commit();
		}
		catch(Exception e){}
	}

	public static void setUser(Context context, String s){
		try{
			getPrefs(context).edit().putString("user", s).commit();
		}
		catch(Exception e){}
	}

	public static ProfileItem parseProfile(Context activity){
		try {
			if(getProfile(activity) == null)
				return null;
			ObjectMapper om = new ObjectMapper();
			return om.readValue(getProfile(activity), ProfileItem.class);
		} catch (JsonParseException e) {
		} catch (JsonMappingException e) {
		}
		catch(Exception e){}
		
		return null;
	}

	public static String getProfile(Context context){
		try{
			return getPrefs(context).getString("profile", null);
		}
		catch(Exception e){}
		return null;
	}
	
	public static void setProfile(Context context, String s){
		try{
			getPrefs(context).edit().putString("profile", s).commit();
		}
		catch(Exception e){}
	}
}
