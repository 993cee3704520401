/*
 * Lists catalogue entries fetched from the server in the list fragment of the shared layout.
 * onCreate sets the heading from listHeading() and starts the fetch. The fetch passes the stored
 * mobile number, or the device ID, to fetchList(). Because both hooks are protected, a subclass
 * can reuse the whole flow for another list. The progress dialog appears through publishProgress
 * and closes before the reply is parsed. Back always returns to MyIndex.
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
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueActivity extends AppCompatActivity {

	private ProgressDialog vDialog;

	private SharedPreferences userPrefer;

	private TextView heading;
	private ResourceListFragment instanceFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mrp);
		userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
		instanceFragment = (ResourceListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		heading = (TextView) findViewById(R.id.header);
		heading.setText(listHeading());
		SearchAsync();

	}

	protected void onDestroy() {
		super.onDestroy();
		if (vDialog!=null && vDialog.isShowing()) {
			vDialog.dismiss();
		}
		// The static dialog in Props is also dismissed here, so it does not stay on screen after
		// this activity closes.
		if (Props.progressBar!=null && Props.progressBar.isShowing()) {
			Props.progressBar.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		Intent first = new Intent(getApplicationContext(), MyIndex.class);
		// CLEAR_TOP reuses an existing MyIndex in the task and closes the screens above it,
		// instead of stacking a new copy.
		first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(first);
		finish();
	}

	/** The heading over the list; OfferActivity shows its own. */
	protected String listHeading() {
		return "Catalog List";
	}

	/** Asks the server for this screen's entries. */
	protected String fetchList(String mobileno) {
		return UserFunctions.getCatalogueList(mobileno);
	}

	private void SearchAsync() {
		if (isOnline(getApplicationContext())) {
			// From Honeycomb on, execute() serialises tasks, so the thread pool keeps this fetch
			// from waiting behind others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessGetCatalogueList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessGetCatalogueList().execute();
			}
		} else {
			Toast.makeText(getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true at the first connected network. It returns false when the manager or its
	 * network list is null, or when no entry is connected.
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

	private class ProcessGetCatalogueList extends AsyncTask<String, String, String> {
		/**
		 * Runs before the constructor body, so the device ID replaces the number only when none
		 * was saved.
		 */
		private String mobileno = userPrefer.getString(Props.MOBILENO, null);

		public ProcessGetCatalogueList() {
			if (mobileno == null)
				mobileno = DeviceID.getID(getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");
			// The hook runs on the worker thread, so an override must not touch views.
			String resultJson = fetchList(mobileno);
			return resultJson;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before parsing, so it closes even when reading the reply
			// throws.
			if (vDialog!=null && vDialog.isShowing()) {
				vDialog.dismiss();
			}
			// Each element needs SNO, FILESIZE, DESCRIPTION and WEBURL. A reply that cannot be read
			// shows a toast. Rows added before a failure stay in the list.
			try {

				// convert string to json array object
				JSONArray reports = new JSONArray(result);
				for (int i = 0; i < reports.length(); i++) {

					// get json object from it
					JSONObject reportObject = reports.getJSONObject(i);

					((ResourceArrayAdapter) instanceFragment.getListAdapter()).add(new ResourceElement(reportObject.getString(Props.SNO),
							reportObject.getString(Props.FILESIZE), reportObject.getString(Props.DESCRIPTION), reportObject.getString(Props.WEBURL)));

				}
				((ResourceArrayAdapter) instanceFragment.getListAdapter()).notifyDataSetChanged();
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// Any other exception, such as the adapter not being a ResourceArrayAdapter, shows
				// a different message from a parse failure.
				Toast.makeText(getApplicationContext(), "Please Try again.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(CatalogueActivity.this);
			vDialog.setMessage("Getting Catalogue List..");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
		}
	}
}
