/*
 * A receiver that, for a broadcast whose data string contains the reward package name, first
 * checks that some network is connected. If one is, it starts an AsyncTask. The task reads the
 * stored mobile number and device id on the main thread, then calls UserFunctions.activate in the
 * background with those values, the app version and "Y". The receiver and the task share mContext,
 * and the task's result is thrown away.
 */
package com.quasavo.parryvaibhav.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

/**
 * When a broadcast names the com.quasavo.parryreward package and a network is up, sends an activation
 * acknowledgement in the background.
 */
public class InstallerReceiver extends BroadcastReceiver {

    private String TAG = InstallerReceiver.class.getSimpleName();
    /**
     * Set on every onReceive and read later by the task's onPreExecute, so a newer broadcast
     * replaces the context that tasks still waiting will use.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        String applicationName = intent.getDataString();
        if( applicationName.contains("com.quasavo.parryreward") && isOnline(context) ) {
            // From HONEYCOMB on, the thread pool executor lets this task run alongside other
            // AsyncTasks instead of queueing on the default serial executor. Older versions use
            // plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessAckVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new ProcessAckVersion().execute();
            }
        }
    }

    /**
     * Returns true at the first network entry whose state is CONNECTED. It returns false if there
     * is no ConnectivityManager, no network array, or no connected entry.
     */
    private boolean isOnline(Context context) {

        ConnectivityManager connManager = null;
        NetworkInfo[] netInfo = null;

        connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null == connManager){
            return false;
        }

        netInfo = connManager.getAllNetworkInfo();
        if(null != netInfo){
            for(int count=0; count < netInfo.length; count++){
                if(netInfo[count].getState() == NetworkInfo.State.CONNECTED){
                    return true;
                }
            }
        }
        return false;
    }

    private class ProcessAckVersion extends AsyncTask<String, String, String> {

        private String mobileno;
        private String deviceId;
        private String appVersion;
        SharedPreferences userPrefer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Missing preference keys give empty strings, not null.
            userPrefer = mContext.getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
            mobileno = userPrefer.getString(Props.MOBILENO, "");
            deviceId = userPrefer.getString(Props.DEVICEID, "");
            try {
                // Any failure while looking up the package info leaves the version as an empty
                // string, so activation still goes ahead.
                appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "";
            }
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Please Wait...");
            // With an empty mobile number no activation request is sent, and the returned message
            // goes nowhere because onPostExecute ignores it.
            if( mobileno != null && !mobileno.equals("") )
                return UserFunctions.activate(mobileno, deviceId, appVersion, "Y");
            else
                return "mobile num is empty";
        }

        @Override
        protected void onPostExecute(String file_url) {

        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
        }
    }

}
