/*
 * Shows a price list fetched from the server in a list fragment, under a bar of buttons that each
 * open another screen and close this one. onCreate wires the buttons, reads the user preferences
 * and finds the fragment, then starts ProcessGetPriceList only if some network is connected. The
 * task takes the stored mobile number (or the device id), fetches JSON off the UI thread, and
 * shows a progress dialog through its progress update. The result is parsed into elements that are
 * added to the fragment's adapter. onDestroy closes any dialog still showing so none outlives the
 * activity.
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

public class MrpActivity extends AppCompatActivity {
    private TextView heading;
    private SharedPreferences userPrefer;
    /**
     * Replaced by a new dialog in onProgressUpdate; onPostExecute and onDestroy dismiss whichever
     * dialog this field holds at that moment.
     */
    private ProgressDialog vDialog;
    private ImageView main;
    private ResourceListFragment instanceFragment;
    private RelativeLayout home, points, profile;
    private ImageView noti, tc;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrp);
        vDialog = new ProgressDialog(this);
        home = (RelativeLayout) findViewById(R.id.homerel);
        points = (RelativeLayout) findViewById(R.id.homepoints);
        noti = (ImageView) findViewById(R.id.noti);
        profile = (RelativeLayout) findViewById(R.id.profile);
        tc = (ImageView) findViewById(R.id.tc);
        // Each bar listener starts its target and then calls finish(), so pressing Back from the
        // target does not return here.
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(),InvEntryActivity.class);
                startActivity(showInvoice);
                finish();
            }

        });
        noti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(),NotificationActivity.class);
                startActivity(showInvoice);
                finish();
            }

        });
        points.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(),Points.class);
                startActivity(showInvoice);
                finish();
            }

        });
        tc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(),Activity_tc.class);
                startActivity(showInvoice);
                finish();
            }

        });
        profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(),EditProfile.class);
                startActivity(showInvoice);
                finish();
            }

        });
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
        heading = (TextView) findViewById(R.id.header);
        heading.setText("MRP List");
        // The fragment must be found before the task finishes, since onPostExecute casts its list
        // adapter and adds rows to it.
        instanceFragment = (ResourceListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        SearchAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vDialog != null && vDialog.isShowing()) {
            vDialog.dismiss();
        }
        // Props.progressBar is a static dialog shared with other code, so it is also closed here
        // to keep a dialog from staying attached to a destroyed activity.
        if (Props.progressBar != null && Props.progressBar.isShowing()) {
            Props.progressBar.dismiss();
        }
    }

    private void SearchAsync() {
        if (isOnline(getApplicationContext())) {
            // From API 11 the plain execute() runs tasks one at a time, so the thread pool
            // executor lets this fetch run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessGetPriceList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessGetPriceList().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(),"No Intenet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true at the first network whose state is CONNECTED, and false when the service is
     * missing, the array is null or empty, or none is connected.
     */
    private boolean isOnline(Context context) {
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
        return false;
    }


    private class ProcessGetPriceList extends AsyncTask<String, String, String> {
        private String mobileno;

        /**
         * Runs on the UI thread when the task is created, so the id sent is whatever was stored at
         * that moment.
         */
        public ProcessGetPriceList() {
            // With no stored mobile number the device id is sent.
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
            // onPreExecute shows no dialog; this call makes onProgressUpdate run on the UI thread,
            // and that is where the dialog appears.
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.getPriceList(mobileno);
            return resultJson;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before parsing, so it also goes away when parsing fails.
            if (vDialog != null && vDialog.isShowing()) {
                vDialog.dismiss();
            }
            try {
                // Expects a JSON array of objects that each carry the four keys. If the second of
                // three objects lacks a key, getString throws, the first row stays in the adapter,
                // the notify call is skipped and the toast is shown.
                JSONArray reports = new JSONArray(result);
                for (int i = 0; i < reports.length(); i++) {
                    JSONObject reportObject = reports.getJSONObject(i);
                    ((ResourceArrayAdapter) instanceFragment.getListAdapter()).add(new ResourceElement(
                            reportObject.getString(Props.SNO),
                            reportObject.getString(Props.FILESIZE),
                            reportObject.getString(Props.DESCRIPTION),
                            reportObject.getString(Props.WEBURL)));
                }
                ((ResourceArrayAdapter) instanceFragment.getListAdapter()).notifyDataSetChanged();
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            // Each progress update builds a new dialog, and doInBackground publishes once, so one
            // dialog is shown per fetch.
            vDialog = new ProgressDialog(MrpActivity.this);
            vDialog.setMessage("Getting Price List..");
            vDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it before onPostExecute runs.
            vDialog.setCancelable(false);
            vDialog.show();
        }

    }
}
