package com.zennelio.app.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP GET to the backend (HTTPS, as API.URL_AUTH names it): each param is URL-encoded as one path segment after the method.
 * A failed request gives null and keeps a message for getError().
 */
public class NetworkWorker {

	private static String error = "";

	public static String GET(String url, String methodUrl, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder address = new StringBuilder(url).append('/').append(methodUrl);
			for (String param : params) {
				address.append('/').append(URLEncoder.encode(param == null ? "" : param, "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(address.toString()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				setError("Server error " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			setError("Connection could not be established!");
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public static void setError(String message) {
		error = message;
	}

	public static String getError() {
		return error;
	}
}
