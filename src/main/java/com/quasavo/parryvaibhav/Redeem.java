/*
 * Shows a rewards page inside a WebView while a background task asks the server for a
 * user-specific redeem link. Creation loads a fixed start page straight away, and the task's
 * result replaces it when a URL comes back, so the view may switch pages once. Link clicks stay
 * inside the same WebView.
 */
package com.quasavo.parryvaibhav;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Redeem extends Activity {

	private SharedPreferences userPrefer;
	ProgressDialog progressDialog;
	private WebView webView;
	/**
	 * Set from the server response, ending with the value from the last array entry.
	 */
	String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);
		userPrefer = getSharedPreferences(Props.USERPREFERENCES,
				Context.MODE_PRIVATE);
		webView = (WebView) findViewById(R.id.help_webview);
		// Runs in the background, so the fixed page below loads first and this task's URL, if any,
		// loads over it later.
		SearchAsync();

	
		progressDialog = new ProgressDialog(this);
		
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
			startWebView("https://www.rewards-portal.example/");
			
			progressDialog.dismiss();
	}

	private void SearchAsync() {
		if (isOnline(getApplicationContext())) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessGetRedeemUrl().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessGetRedeemUrl().execute();
			}

		} else {
			Toast.makeText(getApplicationContext(),
					"No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Any network reporting CONNECTED counts as online; a missing service or network list counts
	 * as offline.
	 */
	private boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}

		}
		return false;
	}

	private void startWebView(String url) {

		webView.setWebViewClient(new WebViewClient() {

			// Without this method links would open in an external browser
			// instead of the webview
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});

		// Javascript enabled on webview
		webView.getSettings().setJavaScriptEnabled(true);

		// Load the url in the webview
		webView.loadUrl(url);

	}

	private class ProcessGetRedeemUrl extends AsyncTask<String, String, String> {
		private ProgressDialog vDialog;
		private String mobileno;

		/**
		 * Identifies the user by the stored mobile number, or by DeviceID.getID when none has been
		 * saved.
		 */
		public ProcessGetRedeemUrl() {
			mobileno = userPrefer.getString(Props.MOBILENO, null);
			if (mobileno == null) {
				mobileno = DeviceID.getID(getApplicationContext());

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");
				String resultJson = UserFunctions.getRurl(mobileno);

			return resultJson;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects a JSON array; each entry's Props.WEBURL value overwrites url, so the
				// last entry wins, and an empty array leaves url unchanged.
				JSONArray reports = new JSONArray(result);
				for (int i = 0; i < reports.length(); i++) {
					JSONObject reportObject = reports.getJSONObject(i);
					url= reportObject.getString(Props.WEBURL);
				}
				// Parse errors and other failures show the same toast and leave the default page
				// in place.
				if (url != null) startWebView(url);

			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(),
						"Check Data Connection and Try Again Later",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Check Data Connection and Try Again Later",
						Toast.LENGTH_SHORT).show();
			}
			Log.d("String url",String.valueOf(url));
			// The dialog exists only once onProgressUpdate has run, hence the null and showing
			// checks.
			if (vDialog != null && vDialog.isShowing()) {
				vDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(Redeem.this);
			vDialog.setMessage("Please Wait...");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();

		}
	}
}
