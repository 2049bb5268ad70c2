/*
 * Fetches a URL with one GET and returns the response body as a single string, or null on a
 * non-200 status or any IOException.
 */
package com.brinonex.puzzle.nature.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpSend {

	public static final String TAG = "HttpSend";
	private String addr;

	public HttpSend(String addr) {
		this.addr = addr;
	}

	public String sendGet() {
		URL url;
		StringBuilder buf = new StringBuilder();
		HttpURLConnection connection = null;

		try {
			url = new URL(addr);
			// setFollowRedirects is static, so it turns off redirects for every HttpURLConnection
			// in the process, and a 3xx reply here returns null.
			HttpURLConnection.setFollowRedirects(false);
			connection = (HttpURLConnection) url
					.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line;
				// readLine strips line breaks, so lines are joined with nothing between them.
				while ((line = in.readLine()) != null) {
					buf.append(line);
				}
				in.close();
			} else {
				return null;
			}

		}

		catch (IOException e) {

			return null;
		} finally {
			// Also closes the response stream when reading it fails.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return buf.toString();
	}

}
