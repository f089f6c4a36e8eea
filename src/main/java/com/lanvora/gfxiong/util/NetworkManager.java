/*
 * Both requests share the same timeouts, read the body through read, and always disconnect in
 * finally. doPost form-encodes the pairs itself in the chosen charset and sends them with a fixed
 * length, while doGet always decodes the reply as UTF-8.
 */
package com.lanvora.gfxiong.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking HTTP helpers; call them off the main thread. Both return the response body, or ""
 * when the request fails in any way, because callers use the result without a null check.
 */
public class NetworkManager {
	private static final String TAG = "NetworkManager";
	/**
	 * Milliseconds; used as both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15 * 1000;

	public static String doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getInputStream throws for HTTP status 400 and above, so such replies also end in the
			// catch and return "".
			return read(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			LogUtil.w(TAG, "doGet " + url + ": " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts params form-encoded. charset names the encoding of the form and of the reply; an empty
	 * one means UTF-8.
	 */
	public static String doPost(String url, List<NameValuePair> params, String charset) {
		String encoding = Utils.isEmpty(charset) ? "UTF-8" : charset;
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Names and values are URL-encoded, and URLEncoder turns a space into + and & into
			// %26, so no value can break the form's separators.
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), encoding)).append('=')
						.append(URLEncoder.encode(Utils.object2String(pair.getValue()), encoding));
			}
			// The bytes are computed before the connection opens so that
			// setFixedLengthStreamingMode gets the exact length and the body is streamed rather
			// than buffered.
			byte[] body = form.toString().getBytes(encoding);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return read(conn.getInputStream(), encoding);
		} catch (Exception e) {
			LogUtil.w(TAG, "doPost " + url + ": " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to end of stream in 4096-byte chunks and decodes all bytes at once, so multi-byte
	 * characters split across chunks still decode correctly. The stream is closed even when
	 * reading fails.
	 */
	private static String read(InputStream in, String encoding) throws java.io.IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString(encoding);
		} finally {
			in.close();
		}
	}
}
