/*
 * Start screen: shows the app's version name, a grid whose positions 0 to 6 each open a screen,
 * and asks for any missing runtime permissions. When online, onCreate first starts
 * ProcessUpdating. That task compares the server's version string with the installed one and
 * either opens the update screen or, if a mobile number is stored, runs GetQuestions. GetQuestions
 * opens the questionnaire when the answer holds questions. onResume starts ProcessSync whenever
 * the MNOTIFY preference key exists. The static inst lets the update path finish the last started
 * instance, and Back exits only when pressed twice within three seconds.
 */
package com.quasavo.parryvaibhav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIndex extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    String userIds;
    private SharedPreferences userPrefer;

    /**
     * Set in onStart, so instance() returns null until an instance has started; this class never
     * resets it, so it keeps pointing at the last started instance.
     */
    private static MyIndex inst;
    /**
     * The code passed to requestPermissions; onRequestPermissionsResult handles only this code and
     * hands any other to super.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 132;

    public static MyIndex instance() {
        return inst;
    }

    @Override
    public void onStart() {
        super.onStart();
        inst = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
        checkVersion();
        userPrefer.edit();
        userIds = userPrefer.getString(Props.MOBILENO, "");
        TextView tv = (TextView) findViewById(R.id.version_number);
        // If the version name cannot be read, the exception is ignored and the TextView keeps its
        // layout text.
        try {
            String versionname = this.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
            tv.setText(versionname);

        } catch (Exception e) {
        }
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Positions 0 to 6 map to screens; for example position 6 opens MrpActivity with
                // extra "id" = 6. Any other position leaves i null and the click does nothing.
                Intent i = null;
                if (position == 0) {
                    i = new Intent(getApplicationContext(), LoginActivity.class);
                }
                if (position == 1) {
                    i = new Intent(getApplicationContext(), Redeem.class);
                }

                if (position == 2) {
                    i = new Intent(getApplicationContext(), CatalogueActivity.class);
                }
                if (position == 3) {
                    i = new Intent(getApplicationContext(), OfferActivity.class);
                }

                if (position == 4) {
                    i = new Intent(getApplicationContext(), ContactActivity.class);
                }
                if (position == 5) {
                    i = new Intent(getApplicationContext(), NotificationActivity.class);
                }
                if (position == 6) {
                    i = new Intent(getApplicationContext(), MrpActivity.class);
                }

                if (i != null) {
                    i.putExtra("id", position);
                    // Clears the activities above the target if it is already in the task, and
                    // finish() then removes this screen as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        });
        checkAccessRights();
    }

    /**
     * Unlike checkVersion, this shows a toast when no network is connected.
     */
    private void GetQues() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetQuestions().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetQuestions().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    private class GetQuestions extends AsyncTask<String, String, String> {

        private ProgressDialog vDialog;
        private String userId;
        private String uid;

        SharedPreferences.Editor pref_editor;

        /**
         * Reads SMOB and UID when the task is created; only uid is sent to the server.
         */
        public GetQuestions() {
            userId = userPrefer.getString(Props.SMOB, "");
            uid = userPrefer.getString(Props.UID, "");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.getQuestions(uid);
            return resultJson.trim();
        }

        @Override
        protected void onPostExecute(String result) {
            // The parsed value is thrown away and a JSONException is only logged, so the string
            // checks below run whether or not the parse succeeds.
            try {
                JSONObject obj = new JSONObject(result);
                obj.getString("Questions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Opens the questionnaire unless the answer is an empty object, an empty "Questions"
            // array, the connection error text or "null", all compared ignoring case. For example,
            // {"Questions":[]} keeps the user on this screen.
            if (!result.trim().equalsIgnoreCase("{}") && !result.trim().equalsIgnoreCase("{\"Questions\":[]}") && !result.equalsIgnoreCase("Check Data Connection and Try Again Later") && !result.equalsIgnoreCase("null")) {
                Intent showInvoice = new Intent(getApplicationContext(),Questionaire.class);
                startActivity(showInvoice);
                finish();

            }
            vDialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(MyIndex.this);
        }

    }

    /**
     * Does nothing when offline, so no update or question check happens.
     */
    private void checkVersion() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessUpdating().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                new ProcessUpdating().execute();
            }
        }
    }

    private class ProcessUpdating extends AsyncTask<String, String, String> {
        String curVersion;
        String package_name;
        String userId;

        SharedPreferences.Editor pref_editor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the fetch and captures the mobile number, empty if none
            // is stored, and the package name from resources.
            pref_editor = userPrefer.edit();
            userId = userPrefer.getString(Props.MOBILENO, "");
            package_name = getResources().getString(R.string.package_name);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Reads the version of the package named by the resource string; if it is not
                // found, curVersion stays null.
                PackageInfo mobpackageInfo = getApplicationContext().getPackageManager().getPackageInfo(package_name, 0);
                curVersion = mobpackageInfo.versionName;
                System.out.println("Mobile Version: " + curVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The server answers with a version string for the fixed app key and the user's mobile
            // number, trimmed before it reaches onPostExecute.
            String resultJson = UserFunctions.checkver("parrywarevaibhav", userId);
            return resultJson.trim();
        }

        @Override
        protected void onPostExecute(String isCurrentVersion) {
            Log.e("mobversion: ", curVersion);
            // If the server gives "2.1" and the installed version is "2.0", the strings differ and
            // contain a dot, so the update screen opens. A differing answer without a dot, such as
            // error text, is not treated as a version and goes to the question check. An equal
            // answer also leads to the question check unless it is "null".
            if (!isCurrentVersion.equalsIgnoreCase(curVersion)) {
                if (isCurrentVersion.contains(".")) {
                    Log.e("version: ", "Not Current Version");
                    Intent update = new Intent(MyIndex.this, UpdateActivity.class);
                    update.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(update);
                    finish();
                    try {
                        // Also finishes the instance kept by onStart, which may be a different
                        // object from the one running this task.
                        MyIndex instance = MyIndex.instance();
                        if (instance != null) {
                            instance.finish();
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // contains() tests only whether the key exists, so a stored empty number still
                    // triggers the question fetch.
                    if (userPrefer.contains(Props.MOBILENO)) {
                        Log.e("mobile no: ", "Present");
                        GetQues();
                    }
                }
            } else if (!isCurrentVersion.equalsIgnoreCase("null")) {
                Log.e("version: ", " Current Version");
                if (userPrefer.contains(Props.MOBILENO)) {
                    Log.e("mobile no: ", "Present");
                    GetQues();
                }

            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

            super.onPreExecute();

        }

    }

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

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but only once the MNOTIFY key exists in the preferences, whatever
        // its value.
        if (userPrefer.contains(Props.MNOTIFY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessSync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessSync().execute();
            }
        }
    }

    private class ProcessSync extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // Any exception is only logged; the task returns true regardless, and
                // onPostExecute ignores the result.
                SyncUtils.CreateSyncAccount(getApplicationContext());
            } catch (Exception e) {
                Log.e("SyncUtils exception", "" + e.getMessage());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isAccountExist) {

        }

        @Override
        protected void onProgressUpdate(String... text) {

            super.onPreExecute();

        }

    }

    /**
     * Collects the camera, phone state and storage permissions that are not yet granted, and a
     * label for each one where addPermission returned false. With no missing permissions nothing
     * is requested.
     */
    private void checkAccessRights() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, android.Manifest.permission.CAMERA))
            permissionsNeeded.add("Take Pictures");
        if (!addPermission(permissionsList, android.Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Getting Unique Id");
        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write to SD Card");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Joins the labels with commas; on a first run with nothing granted it names all
                // three.
                String message = "This App need user to Allow access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MyIndex.this, permissionsList.toArray(new String[permissionsList.size()]),
                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                });
                // Returning here means the request is made only from the OK button; Cancel
                // requests nothing.
                return;
            }
            // Reached when every missing permission should show a rationale, so no label was
            // collected; the system request is made without the dialog.
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Returns true when the permission is granted. Otherwise it adds the permission to the list
     * and returns the rationale flag, which is false on a first request, so the caller adds a
     * label.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // All three start as granted and are then overwritten with the actual results,
                // since permissions left out of the request were already granted. For example, if
                // only CAMERA was asked for and denied, the check fails and the dialog's OK
                // finishes the activity.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms.get(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setMessage("Permissions Required.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create().show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set by the first Back press and cleared again by the delayed runnable.
     */
    private Boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            exit = true;
            // After 3 * 1000 ms the flag resets, so only a second press within three seconds
            // finishes the activity.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
}
