/*
 * Shows the terms and conditions list. onCreate wires five navigation controls, sets the header,
 * finds the list fragment and then starts a background fetch, which runs only when some network
 * reports connected. The task sends the stored mobile number, or a device ID when none is stored,
 * to the server. On the UI thread it adds one row per element of the returned JSON array to the
 * fragment's adapter. The progress dialog kept in vDialog opens when the request starts and closes
 * after parsing or when the activity is destroyed.
 */
package com.quasavo.parryvaibhav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_tc extends AppCompatActivity {

	/**
	 * Opened in onCreate before SearchAsync runs, because ProcessGetTerms reads the mobile number
	 * from it while the task object is being built.
	 */
	private SharedPreferences userPrefer;

	private ImageView imgp;
	private TextView heading;
	/**
	 * Fragment declared in the layout; its list adapter is cast to ResourceArrayAdapter when rows
	 * arrive.
	 */
	private ResourceListFragment instanceFragment;

	private RelativeLayout home, points, profile, mrp;

	private ImageView noti, main;
	/**
	 * Read from preferences with an empty default; no other code in this class reads it.
	 */
	String city;
	/**
	 * Created only in onProgressUpdate, so callers check for null before dismissing it in case the
	 * task never published progress.
	 */
	private ProgressDialog vDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mrp);
		imgp = (ImageView) findViewById(R.id.imgview);
		home = (RelativeLayout) findViewById(R.id.homerel);
		points = (RelativeLayout) findViewById(R.id.homepoints);

		noti = (ImageView) findViewById(R.id.noti);

		profile = (RelativeLayout) findViewById(R.id.profile);
		mrp = (RelativeLayout) findViewById(R.id.homemrp);
		main = (ImageView) findViewById(R.id.main);

		// Each navigation target calls finish(), so leaving through any of them removes this
		// screen from the back stack.
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(), InvEntryActivity.class);
				startActivity(showInvoice);
				finish();
			}
		});

		noti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(), NotificationActivity.class);
				startActivity(showInvoice);
				finish();
			}
		});

		points.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(), Points.class);

				startActivity(showInvoice);
				finish();
			}
		});
		mrp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(), MrpActivity.class);
				startActivity(showInvoice);
				finish();
			}
		});

		profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(), EditProfile.class);
				startActivity(showInvoice);
				finish();
			}
		});

		userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
		city = userPrefer.getString(Props.CITY, "");
		heading = (TextView) findViewById(R.id.header);
		heading.setText("Vaibhav Terms & Conditions");
		// Must follow setContentView so the fragment from the layout exists; onPostExecute later
		// fills its adapter.
		instanceFragment = (ResourceListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		// Started last, after userPrefer and instanceFragment are assigned, since the task reads
		// both.
		SearchAsync();
	}

	private void SearchAsync() {
		if (isOnline(getApplicationContext())) {
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this
			// fetch run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessGetTerms().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessGetTerms().execute();
			}
		} else {
			Toast.makeText(getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true at the first network whose state is CONNECTED. For example, with one
	 * disconnected network followed by one connected network, it returns true on the second pass.
	 * Returns false when there is no manager, no network list, or no connected entry.
	 */
	private boolean isOnline(Context context) {
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Closes the loading dialog, so it does not stay attached to a destroyed window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vDialog != null && vDialog.isShowing()) {
			vDialog.dismiss();
		}
	}

	private class ProcessGetTerms extends AsyncTask<String, String, String> {
		/**
		 * The field initializer runs before the constructor body, so the null check sees the
		 * stored value and falls back to the device ID only when no number was saved.
		 */
		private String mobileno = userPrefer.getString(Props.MOBILENO, null);

		public ProcessGetTerms() {
			if (mobileno == null)
				mobileno = DeviceID.getID(getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// Publishing from the worker makes onProgressUpdate show the dialog on the UI thread;
			// the text passed here is not shown.
			publishProgress("Please Wait...");
			String resultJson = UserFunctions.getTermsconditions(mobileno);
			return resultJson;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// convert string to json array object
				JSONArray reports = new JSONArray(result);
				// For an array of three objects, three rows are added, each from its SNO,
				// FILESIZE, DESCRIPTION and WEBURL values. An object missing any of these throws
				// JSONException: rows added before it stay in the adapter, the refresh below is
				// skipped, and a toast appears.
				for (int i = 0; i < reports.length(); i++) {

					// get json object from it
					JSONObject reportObject = reports.getJSONObject(i);

					((ResourceArrayAdapter) instanceFragment.getListAdapter())
							.add(new ResourceElement(reportObject.getString(Props.SNO), reportObject.getString(Props.FILESIZE),
									reportObject.getString(Props.DESCRIPTION), reportObject.getString(Props.WEBURL)));

				}
				((ResourceArrayAdapter) instanceFragment.getListAdapter()).notifyDataSetChanged();
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later",
						Toast.LENGTH_SHORT).show();
			}
			// Runs after both success and failure, so the dialog always closes once the reply is
			// handled.
			if (vDialog != null && vDialog.isShowing()) {
				vDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(Activity_tc.this);
			vDialog.setMessage("Vaibhav Details Loading..");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
		}
	}
}
