/*
 * Sends one HTTP POST with a form-encoded body and returns the reply as text. It opens its own
 * connection and disconnects it in a finally block.
 */
package com.solsavio.choreslistfrgoog.utility;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class ConnectionUtility {
	
	/**
	 * Posts the pairs form-encoded (UTF-8; none when params is null) and returns the trimmed
	 * response body. Throws when the server cannot be reached or does not answer with 2xx.
	 */
	public static String httpsPostConnect(int connTimeoutMs, int sockTimeoutMs, String url, List<NameValuePair> params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Names and values are both URL-encoded. A null value still yields its name and
				// "=", so a=1 and b=null give a=1&b=.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				if (pair.getValue() != null) {
					form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(connTimeoutMs);
			connection.setReadTimeout(sockTimeoutMs);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so the request streams with a fixed
			// Content-Length instead of being buffered or chunked.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 becomes an IOException before the body is read.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			
			StringBuilder response = new StringBuilder();
			Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					response.append(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// Trimming removes leading and trailing whitespace, such as a final newline sent by
			// the server.
			return response.toString().trim();
		} finally {
			connection.disconnect();
		}
	}
}
