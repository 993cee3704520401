/*
 * Sends HTTP requests for the app and returns the reply as a string; caught exceptions become
 * return values, not thrown errors. The three getStringFromUrl overloads share one shape. Each
 * opens a connection, going through an authenticated HTTP proxy when the androidapp.local setting
 * is yes or y. It sets POST headers plus any stored cookies, writes a body, and reads the reply
 * only on status 200. Two overloads first put a Base64 image under the invimg key of the JSON
 * params, one of them reading it from a file. The static cookieManager is shared by every call,
 * and getInstance installs it as the default handler, so get the instance before sending requests.
 */
package com.quasavo.parryvaibhav.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.quasavo.parryvaibhav.log.LogConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class HitUrl
{
	/**
	 * Read once when the class loads. Only yes or y, ignoring case, route requests through the
	 * proxy; null or any other value connects directly.
	 */
	private static String propProxy = Config.instance().getProperty("androidapp.local");
	private final static Logger log = LogConfig.getLogger(HitUrl.class);
	/**
	 * Shared by every request. Once getInstance installs it as the default CookieHandler,
	 * HttpURLConnection stores cookies from responses here, and each overload also copies its
	 * cookies into an explicit Cookie header.
	 */
	private static CookieManager cookieManager = new CookieManager();
	final static String COOKIES_HEADER = "Set-Cookie";
	private static HitUrl singleton = null;

	private HitUrl()
	{
	};

	/**
	 * Lazily creates the single instance and re-installs the shared cookie manager as the
	 * process-wide default on every call.
	 */
	public static HitUrl getInstance()
	{
		if (singleton == null) {
			singleton = new HitUrl();
		}
		CookieHandler.setDefault(cookieManager);
		return singleton;
	}

	/**
	 * Posts params, a JSON object text, with the file at filepath added Base64-encoded under
	 * invimg, and returns the reply body or a message. Distinct strings show where it stopped:
	 * File Not Found, File is not valid or Cannot send File while reading, and Cannot parse File
	 * for JSON problems. Those returns happen before anything is sent, and finally still
	 * disconnects.
	 */
	public String getStringFromUrl(String urlString, String params, String filepath)
	{
		URL url;

		String response = "";
		HttpURLConnection httpClient = null;
		try {
			url = new URL(urlString);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.1.111", 8080));

			if (propProxy != null && (propProxy.equalsIgnoreCase("yes") || propProxy.equalsIgnoreCase("y"))) {
				httpClient = (HttpURLConnection) url.openConnection(proxy);
				String uname_pwd = "PROXY_USER:PROXY_PASSWORD";
				byte[] data = uname_pwd.getBytes("UTF-8");
				// The proxy credentials use NO_WRAP so the header value holds no line breaks.
				String authString = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
				httpClient.setRequestProperty("Proxy-Authorization", authString);
			} else {
				httpClient = (HttpURLConnection) url.openConnection();
			}
			// Headers and cookies must be set here, before getOutputStream or getResponseCode
			// connects, since HttpURLConnection rejects request properties once connected.
			httpClient.setDoOutput(true);
			httpClient.setRequestMethod("POST");
			httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpClient.setRequestProperty("Content-Language", "en-US");
			httpClient.setRequestProperty("user-agent", Props.USER_AGENT);

			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				// Cookies are joined with ';'
				httpClient.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			}

			File file = new File(filepath);
			// The array is sized from file.length(); Base64 turns every 3 bytes into 4 characters,
			// so a 3-byte file posts 4 characters and the field is about a third larger than the
			// file.
			byte[] bytes = new byte[(int) file.length()];
			try
			{
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "File Not Found";
			}
			catch (IOException e) {
				e.printStackTrace();
				return "File is not valid";
			}
			
			catch(Exception e){
				return "Cannot send File";
			}

			JSONObject paramJson = null;
			try {
				paramJson = new JSONObject(params);
			} catch (Exception e) {
				return "Cannot parse File";
			}

			try
			{
				// NO_CLOSE leaves Android's default line wrapping on, so a long image is encoded
				// with newlines inside the string, unlike the NO_WRAP proxy header.
				paramJson.put("invimg", Base64.encodeToString(bytes, Base64.NO_CLOSE));
				log.debug("sendInvoice params:" + paramJson.toString());
			}
			catch(Exception e){
				return "Cannot parse File";
			}
			int statusCode;
			InputStream in;
			BufferedReader rd;
			try {
				httpClient.setUseCaches(false);
				httpClient.setDoInput(true);
				httpClient.setDoOutput(true);
				// Send request
				if (!params.equalsIgnoreCase("")) {
					DataOutputStream wr = new DataOutputStream(httpClient.getOutputStream());
					wr.write(paramJson.toString().getBytes("UTF-8"));

					wr.flush();
					wr.close();
				}

				// Any status other than 200, even another 2xx code, yields the fixed Check Data
				// Connection message instead of the body.
				statusCode = httpClient.getResponseCode();
				// ensure the response went correctly
				if (statusCode == 200) {
					in = httpClient.getInputStream();
					rd = new BufferedReader(new InputStreamReader(in));
					StringBuffer sb = new StringBuffer();

					String inputLine;
					// readLine drops each line ending and a \n is appended in its place, so a body
					// of a, CRLF, b comes back as a\nb\n with a trailing newline.
					while ((inputLine = rd.readLine()) != null) {
						sb.append(inputLine);
						sb.append("\n");

					}
					rd.close();
					response = sb.toString();
				} else {
					log.error("Server is not available :");
					response = "Check Data Connection and Try Again Later";
				}

			} catch (Exception e) {
				log.error("Exception :" + e.getLocalizedMessage());
				// Network and I/O failures become Try again plus the exception message, which can
				// read Try again null when the exception has no message.
				response = "Try again " + e.getMessage();
				e.printStackTrace();
			}
		} catch (Exception e) {
			log.error("Exception :" + e.getLocalizedMessage());
			response = "Try again " + e.getMessage();
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early error returns above.
			if (httpClient != null) httpClient.disconnect();
		}
		return response;
	}

	/**
	 * Same request as the file overload, but the image is already in memory. The body is always
	 * written, and any JSON failure returns Cannot parse File before anything is sent.
	 */
	public String getStringFromUrl(String urlString, String params, byte[] bytes)
	{

		URL url;

		String response = "";
		HttpURLConnection httpClient = null;
		try {
			url = new URL(urlString);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.1.111", 3128));

			if (propProxy != null && (propProxy.equalsIgnoreCase("yes") || propProxy.equalsIgnoreCase("y"))) {
				httpClient = (HttpURLConnection) url.openConnection(proxy);
				String uname_pwd = "PROXY_USER:PROXY_PASSWORD";
				byte[] data = uname_pwd.getBytes("UTF-8");
				String authString = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
				httpClient.setRequestProperty("Proxy-Authorization", authString);
			} else {
				httpClient = (HttpURLConnection) url.openConnection();
			}
			httpClient.setDoOutput(true);
			httpClient.setRequestMethod("POST");
			httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpClient.setRequestProperty("Content-Language", "en-US");
			httpClient.setRequestProperty("user-agent", Props.USER_AGENT);

			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				// Cookies are joined with ';'
				httpClient.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			}
			JSONObject paramJson = null;
			try {
				paramJson = new JSONObject(params);
			} catch (Exception e) {
				return "Cannot parse File";
			}

			try
			{
				paramJson.put("invimg", Base64.encodeToString(bytes, Base64.NO_CLOSE));
			}
			catch(Exception e){
				return "Cannot parse File";
			}
			int statusCode;

			InputStream in;
			BufferedReader rd;
			try {
				httpClient.setUseCaches(false);
				httpClient.setDoInput(true);
				httpClient.setDoOutput(true);
				// Send request

				DataOutputStream wr = new DataOutputStream(httpClient.getOutputStream());
				wr.write(paramJson.toString().getBytes("UTF-8"));

				wr.flush();
				wr.close();

				statusCode = httpClient.getResponseCode();
				// ensure the response went correctly
				if (statusCode == 200) {
					in = httpClient.getInputStream();
					rd = new BufferedReader(new InputStreamReader(in));
					StringBuffer sb = new StringBuffer();

					String inputLine;
					while ((inputLine = rd.readLine()) != null) {
						sb.append(inputLine);
						sb.append("\n");

					}
					rd.close();
					response = sb.toString();
				} else {
					log.error("Server is not available :");
					response = "Check Data Connection and Try Again Later";
				}

			} catch (Exception e) {
				log.error("Exception :" + e.getLocalizedMessage());
				response = "Try again " + e.getMessage();
			}
		} catch (Exception e) {
			log.error("Exception :" + e.getLocalizedMessage());
			response = "Try again " + e.getMessage();
		} finally {
			if (httpClient != null) httpClient.disconnect();
		}
		return response;
	}

	/**
	 * Decodes the bytes and stretches the picture to exactly 612 by 816 pixels whatever its aspect
	 * ratio. It then re-encodes it as JPEG at quality 100, which is what the expression evaluates
	 * to. Bytes that don't decode give a null bitmap, which makes createScaledBitmap throw.
	 */
	private byte[] resizeImage(byte[] imageAsBytes)
	{
		Bitmap myBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		Bitmap resized = Bitmap.createScaledBitmap(myBitmap, 612, 816, true);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.JPEG, 100-0/*Quality*/, blob);

		return blob.toByteArray();
	}

	/**
	 * Posts params exactly as given, so the caller must supply it already form-encoded; an empty
	 * string sends no body. A null params throws inside the inner try and returns Try again
	 * followed by the exception message.
	 */
	public String getStringFromUrl(String urlString, String params)
	{

		URL url;

		String response = "";
		HttpURLConnection httpClient = null;
		try {
			url = new URL(urlString);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.1.111", 8080));

			if (propProxy != null && (propProxy.equalsIgnoreCase("yes") || propProxy.equalsIgnoreCase("y"))) {
				httpClient = (HttpURLConnection) url.openConnection(proxy);
				String uname_pwd = "PROXY_USER:PROXY_PASSWORD";
				byte[] data = uname_pwd.getBytes("UTF-8");
				String authString = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
				httpClient.setRequestProperty("Proxy-Authorization", authString);
			} else {
				httpClient = (HttpURLConnection) url.openConnection();
			}
			httpClient.setDoOutput(true);
			httpClient.setRequestMethod("POST");
			httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpClient.setRequestProperty("Content-Language", "en-US");
			httpClient.setRequestProperty("user-agent", Props.USER_AGENT);

			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				// Cookies are joined with ';'
				httpClient.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			}

			int statusCode;

			InputStream in;
			BufferedReader rd;
			try {
				httpClient.setUseCaches(false);
				httpClient.setDoInput(true);
				httpClient.setDoOutput(true);
				// Send request
				if (!params.equalsIgnoreCase("")) {
					DataOutputStream wr = new DataOutputStream(httpClient.getOutputStream());
					wr.write(params.getBytes("UTF-8"));
					wr.flush();
					wr.close();
				}

				statusCode = httpClient.getResponseCode();
				// ensure the response went correctly
				if (statusCode == 200) {
					in = httpClient.getInputStream();
					rd = new BufferedReader(new InputStreamReader(in));
					StringBuffer sb = new StringBuffer();

					String inputLine;
					while ((inputLine = rd.readLine()) != null) {
						sb.append(inputLine);
						sb.append("\n");

					}
					rd.close();
					response = sb.toString();
				} else {
					log.error("Server is not available :");
					response = "Check Data Connection and Try Again Later";
				}

			} catch (Exception e) {
				log.error("Exception :" + e.getLocalizedMessage());
				response = "Try again " + e.getMessage();
			}
		} catch (Exception e) {
			log.error("Exception :" + e.getLocalizedMessage());
			response = "Try again " + e.getMessage();
		} finally {
			if (httpClient != null) httpClient.disconnect();
		}
		return response;
	}

	/**
	 * Plain GET with no proxy, headers or explicit Cookie header, though the default cookie
	 * handler still applies once installed. Returns the body with each line ended by \n, or null
	 * if any step fails.
	 */
	public String getXMLFromUrl(String urlString)
	{

		String xml = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");

			}

			xml = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// return xml, or null if reading failed
		return xml;
	}

}
