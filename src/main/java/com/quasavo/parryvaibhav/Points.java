/*
 * Shows the user's reward points. onCreate wires the bottom tabs and starts a background request
 * with the stored UID, and the JSON reply replaces a loading text.
 */
package com.quasavo.parryvaibhav;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import org.json.JSONObject;

/**
 * Shows this user's reward points from the rewards portal.
 */
public class Points extends AppCompatActivity {
    private TextView body;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.points);
        body = (TextView) findViewById(R.id.body);
        InvEntryActivity.bindBottomBar(this);
        SharedPreferences userPrefer = getSharedPreferences(Props.USERPREFERENCES, MODE_PRIVATE);
        // A missing UID is sent as an empty string. The thread pool lets this request run beside
        // other tasks.
        new ProcessGetPoints(userPrefer.getString(Props.UID, "")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ProcessGetPoints extends AsyncTask<String, String, String> {
        private final String uid;

        ProcessGetPoints(String uid) {
            this.uid = uid;
        }

        @Override
        protected void onPreExecute() {
            body.setText("Getting Points..");
        }

        @Override
        protected String doInBackground(String... args) {
            return UserFunctions.getPoints(uid);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects a JSON object with a points field. A reply that does not parse, or that
                // lacks that field, lands in the catch and shows the fallback text.
                body.setText("Reward Points: " + new JSONObject(result).getString("points"));
            } catch (Exception e) {
                body.setText("Points are not available now. Check Data Connection and Try Again Later");
            }
        }
    }
}
