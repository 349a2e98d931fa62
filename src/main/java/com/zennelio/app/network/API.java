/*
 * Response handlers that the AsyncAPI request methods choose from. Each one fetches its endpoint
 * under URL_AUTH through NetworkWorker.GET and decides whether the body counts as success. On
 * success it returns the raw body. On failure it records a message with NetworkWorker.setError and
 * returns null, and AsyncAPI shows that message in its retry dialog. The handlers differ in which
 * JSON shapes they accept.
 */
package com.zennelio.app.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	public static String URL_AUTH="https://backend.example/core/api";
	
	public static interface MethodHandler{
		public String call(AsyncAPI.Method method,String... params);
	}
	
	public static class ResultMethod implements MethodHandler{
		@Override
		public String call(AsyncAPI.Method method,String... params){
			// A JSON object with an "error" key is a failure. Its message comes from error.text
			// when error is an object, and otherwise from the error value read as a string.
			String result=NetworkWorker.GET(URL_AUTH, method.methodUrl, params);
			if (result!=null){
				try {
					JSONObject json=new JSONObject(result);
					if (json.has("error")){
						if (json.get("error") instanceof JSONObject && json.getJSONObject("error").has("text")){
							NetworkWorker.setError(json.getJSONObject("error").getString("text"));
						} else {
							NetworkWorker.setError(json.getString("error"));
						}
						result=null;
					}
				} catch (JSONException e) {
					NetworkWorker.setError("Something goes wrong");
				}	
			}		 
			return result;
		}	
	}
	
	public static class VerifyMethod implements MethodHandler{
		@Override
		public String call(AsyncAPI.Method method,String... params){
			// Returns the body without checking it, including a null from GET.
			return NetworkWorker.GET(URL_AUTH, method.methodUrl, params);
		}
	}
	
	public static class ArrayMethod implements MethodHandler{
		@Override
		public String call(AsyncAPI.Method method,String... params){
			String result=NetworkWorker.GET(URL_AUTH, method.methodUrl, params);
			if (result!=null){
				try {
					JSONObject json=new JSONObject(result);
					if (json.has("error")){
						NetworkWorker.setError(json.getString("error"));
						result=null;
					}
				} catch (JSONException e) {
					try {
						new JSONArray(result);
						return result;
					} catch (JSONException ee) {
						NetworkWorker.setError("Unable to parse responce from server");
					}
				}
				// only a JSON array is accepted as a valid response
				result=null;
			}		 
			return result;
		}	
	}
	
	public static class LoginMethod implements MethodHandler{
		@Override
		public String call(AsyncAPI.Method method, String... params) {
			String result=NetworkWorker.GET(URL_AUTH, method.methodUrl, params);
			if (result!=null){
				try {
					JSONObject json=new JSONObject(result);
					if (json.has("error")){
						NetworkWorker.setError(json.getString("error"));
						result=null;
					}
				} catch (JSONException e) {
					// A reply to authentication that is not JSON is reported as wrong credentials.
					NetworkWorker.setError("Login or password incorrect");
					result=null;
				}
				
			}		 
			return result;
					
		}
	}
	
	public static class RegisterMethod implements MethodHandler{
		@Override
		public String call(AsyncAPI.Method method, String... params) {
			String result=NetworkWorker.GET(URL_AUTH, method.methodUrl, params);
			if (result!=null){
				try {
					JSONObject json=new JSONObject(result);
					if (json.has("error")){
						NetworkWorker.setError(json.getString("error"));
						result=null;
					}
				} catch (JSONException e) {}
				
			}		 
			return result;
					
		}
	}
}
