/*
 * Sends one form-encoded POST per call through a single shared instance and returns the reply body
 * as text. getBooleanFromUrl builds on getStringFromUrl and turns its text into true or false.
 */
package com.zalvaria.wnotify.util;

import android.content.Context;

import com.zalvaria.wnotify.log.LogConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Posts form parameters to the mNotify server and reads its answer.
 */
public class HitUrl {
	private static final Logger log = LogConfig.getLogger(HitUrl.class);
	private static HitUrl singleton = null;

	private HitUrl() {
	}

	/**
	 * Synchronized so that two threads calling at the same first moment cannot create two
	 * instances.
	 */
	public static synchronized HitUrl getInstance() {
		if (singleton == null) {
			singleton = new HitUrl();
		}
		return singleton;
	}

	/**
	 * Returns the answer's body, or "" when the server cannot be reached or does not answer 200.
	 */
	public String getStringFromUrl(Context context, String urlString, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("POST");
			// params is written to the body as it is, so it must already be key=value pairs joined
			// by & with URL-encoded values.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("User-Agent", Props.mnotify_user_agent);
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.error("mNotify server answered " + conn.getResponseCode());
				return "";
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				// Each line gets a newline back, so a one-line reply true comes out as true
				// followed by a newline; callers trim.
				sb.append(line).append("\n");
			}
			rd.close();
			return sb.toString();
		} catch (Exception e) {
			log.error("mNotify server not reached: " + e);
			return "";
		} finally {
			// Runs on every return path, including the early return for a code other than 200.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean getBooleanFromUrl(Context context, String urlString, String params) {
		// Any failure gives an empty string and so false. True needs the trimmed body to equal
		// true, in any case.
		return getStringFromUrl(context, urlString, params).trim().equalsIgnoreCase("true");
	}
}
