/*
 * Lists invoices for a chosen dealer in a report fragment. onCreate fills a spinner with "All"
 * plus the dealer names stored in preferences as a JSON array, and dealerMap maps each spinner
 * position to the code sent to the server. Submit starts ProcessGetInvoices. The task reads the
 * selected code and the stored uid, fetches invoices on a worker thread, and fills the fragment's
 * adapter with one ReportElement per invoice. A progress dialog is shown during the fetch.
 */
package com.quasavo.parryvaibhav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvReportActivity extends AppCompatActivity {

	private String selectedItem;
	/**
	 * Maps spinner position to dealer code. Position 0 is "all", and position i+1 is the "Code" of
	 * stored array element i, matching the spinner order because "All" is added first.
	 */
	private HashMap<Integer, String> dealerMap;
	
	private ReportListFragment instanceFragment;

	private Spinner spinner;
	public TextView dname;
	private Button submitButton;

	private int lastInvoice;
	
	private SharedPreferences userPrefer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invreport);

		spinner = (Spinner) findViewById(R.id.inv_dealer);
		 dname = (TextView) findViewById(R.id.dealernme);
		submitButton = (Button) findViewById(R.id.submit_button);
	
		userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
		// Defaults to "2" when nothing is stored. A stored value that is not an integer makes
		// parseInt throw here.
		lastInvoice = Integer.parseInt(userPrefer.getString(Props.REPORT_LAST_MONTH, "2"));
	
		List<String> dealers = new ArrayList<String>();
		dealers.add("All");
		dealerMap = new HashMap<Integer, String>();
		dealerMap.put(0, "all");
		String stored_dealers = userPrefer.getString(Props.DEAL_JARRAY, "");
		dname.setText("Dealer: " + userPrefer.getString(Props.DNAME, ""));
		// An empty or malformed stored string, or an element without "Name" or "Code", throws. The
		// spinner list then becomes just "No Dealers", while dealerMap keeps 0 -> "all" and any
		// entries added before the failure. For example, "" leaves one entry whose position maps
		// to "all".
		try {
			JSONArray deal_array = new JSONArray(stored_dealers);
			for (int i = 0; i < deal_array.length(); i++) {
				JSONObject dealerJson = deal_array.getJSONObject(i);
				dealers.add(dealerJson.getString("Name"));
				dealerMap.put((i + 1), dealerJson.getString("Code"));
			}
		} catch (Exception e) {
			dealers.clear();
			dealers.add("No Dealers");
		}
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dealers);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);

		// Taken from the layout. Its list adapter is cast to ReportArrayAdapter when results
		// arrive.
		instanceFragment = (ReportListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Holds the label of the chosen entry.
				selectedItem = spinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (selectedItem.equals("No Dealers")) {
					SearchAsync();
				} else {
					SearchAsync();
				}
			}
		});
	}

	
	private void SearchAsync() {
		// With no connected network only a toast is shown.
		if (isOnline(getApplicationContext())) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ProcessGetInvoices().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessGetInvoices().execute();
			}
		    } else {
			Toast.makeText(getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		    }

	    }

	/**
	 * Returns true when any network reports CONNECTED. It returns false when the service or the
	 * list is null, or when none is connected.
	 */
	private boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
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
		return false;
	}
	private class ProcessGetInvoices extends AsyncTask<String, String, String> {

		private ProgressDialog vDialog;
		SharedPreferences.Editor pref_editor;
		/**
		 * These initializers run when the task is constructed on the UI thread. dealer is
		 * the code that dealerMap holds for the spinner choice ("all" for All).
		 * uid is "" if none is stored.
		 */
		private String custName, dealer=dealerMap.get(spinner.getSelectedItemPosition()), uid=userPrefer.getString(Props.UID, "");

		public ProcessGetInvoices() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only opens an editor; the dealer code and uid were already captured when the task
			// was constructed.
			pref_editor = userPrefer.edit();

		}

		@Override
		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");
			// A static call on the worker thread that returns the raw response text.
			String resultJson = UserFunctions.getInvoices(dealer, uid);

			return resultJson;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jResult = new JSONObject(result);

				// When the reply has the report array, the adapter is cleared first so old rows
				// are replaced rather than appended. Without the key, the list is left as it was
				// and a toast is shown.
				if (jResult.has(Props.REPORT_JARRAY)) {
					((ReportArrayAdapter) instanceFragment.getListAdapter()).clear();
					JSONArray reports = jResult.getJSONArray(Props.REPORT_JARRAY);
					for (int i = 0; i < reports.length(); i++) {
						JSONObject reportObject = reports.getJSONObject(i);
						// Every element must have custname and each Props invoice key, or
						// getString throws a JSONException that is handled below.
						custName = reportObject.getString("custname");
						((ReportArrayAdapter) instanceFragment.getListAdapter()).add(
								new ReportElement(custName, reportObject.getString(Props.INV_NO),
										reportObject.getString(Props.INV_DATE),
										reportObject.getString(Props.INV_AMOUNT),
										reportObject.getString(Props.PW_AMOUNT),
										"", reportObject.getString(Props.INV_URL)));
					}

					((ReportArrayAdapter) instanceFragment.getListAdapter()).notifyDataSetChanged();
        } else {
					Toast.makeText(getApplicationContext(), "No Invoices Available", Toast.LENGTH_SHORT).show();
        }

			} catch (JSONException je) {
				Toast.makeText(getApplicationContext(),"Check Data Connection and Try Again Later", Toast.LENGTH_SHORT).show();
				je.printStackTrace();
			}
		        catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Please Try again.Check Data Connection ", Toast.LENGTH_SHORT).show();

			    }
			// Reached on every path, after any toast.
			vDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... text) {

			super.onPreExecute();
			// Created here, on the UI thread after publishProgress, and not cancelable while the
			// fetch runs.
			vDialog = new ProgressDialog(InvReportActivity.this);
			vDialog.setMessage("Getting Invoices..");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();

		}
	}
}
