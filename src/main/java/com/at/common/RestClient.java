/*
 * Collects name/value pairs for parameters and headers, then Execute joins the parameters into one
 * URL-encoded query string. It either appends that string to the URL or writes it as the request
 * body. The status and the body text are stored for the getters. An instance keeps its parameters,
 * so calling Execute again sends them again.
 */
package com.at.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One request to the backend: parameters are added by name, Execute sends them (1 = GET with a
 * query string, 2 = POST form, UTF-8) and getResponse gives the answer's text.
 */
public class RestClient {

	private final String url;
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private final ArrayList<String[]> headers = new ArrayList<String[]>();
	/**
	 * Stays "" until a body is read, and also when a failing status comes with no error stream.
	 */
	private String response = "";
	private int responseCode;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sends the request; throws on a network failure. An error status still gives its text.
	 */
	public void Execute(int method) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String[] param : params) {
			if (query.length() > 0)
				query.append('&');
			// A null value is sent as an empty one, so name "a" with null gives "a=".
			query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
		}
		// Example: "x.php?p=1" with a=1 becomes "x.php?p=1&a=1"; with no parameters the URL is
		// used unchanged.
		String target = method == 1 && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		for (String[] header : headers)
			connection.setRequestProperty(header[0], header[1]);
		// Any method other than 1 posts, with the query as the body.
		if (method != 1) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		try {
			responseCode = connection.getResponseCode();
			// getInputStream throws on a 4xx or 5xx status, so those read getErrorStream instead,
			// which can be null.
			InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = in == null ? "" : read(in);
		} finally {
			// Runs even when reading fails, so the connection is always released.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
