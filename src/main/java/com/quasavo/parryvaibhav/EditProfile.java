/*
 * Shows the signed-in user's profile, lets the user edit and submit it, and links to other
 * screens. onCreate binds the views and starts ProcessGetProfile, which fetches the profile as
 * JSON using the stored mobile number and copies each known key into its field. Submit runs a
 * fixed chain of checks, and only when all of them pass does a confirmation dialog call
 * updateProfile. That starts ProcessUpdateProfile, which packs the user id and some fields into
 * JSON and sends it. Both tasks share vDialog: onProgressUpdate creates it, and onPostExecute or
 * onDestroy dismisses it. Each navigation tap starts another activity and finishes this one.
 */
package com.quasavo.parryvaibhav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends AppCompatActivity {
    /**
     * Preferences stored under Props.USERPREFERENCES. They supply the mobile number used to fetch
     * the profile and the uid used to update it.
     */
    private SharedPreferences userPrefer ;
    Button submit;
    /**
     * Filled from server keys by ProcessGetProfile. network holds "State", gst holds "Aaadhar",
     * anni holds "mdate" and dcode holds "UID".
     */
    TextView name,address,mobno,region,dcode,dname,pcode,email,city,network,oname,gst,license,dob,street,anni;
    private ImageView main;
    private RelativeLayout points,home,mrp;
    private ImageView imgf,imgj,imgp,tc,noti;
    /**
     * Shared by both tasks. Each task assigns a new dialog here when it publishes progress, and
     * dismisses it at the end.
     */
    private ProgressDialog vDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Must be set before getProfile below, because the task reads userPrefer in its
        // onPreExecute.
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
        name=(TextView) findViewById(R.id.userid);
        email=(TextView) findViewById(R.id.email);
        city=(TextView) findViewById(R.id.city);
        anni=(TextView) findViewById(R.id.anni);
        network=(TextView) findViewById(R.id.network);
        address=(TextView) findViewById(R.id.address);
        mobno=(TextView) findViewById(R.id.phone);
        region=(TextView) findViewById(R.id.region);
        dcode=(TextView) findViewById(R.id.Dcode);
        dname=(TextView) findViewById(R.id.Dname);
        pcode=(TextView) findViewById(R.id.Pcode);
        oname=(TextView) findViewById(R.id.oname);
        gst=(TextView) findViewById(R.id.gst);
        dob=(TextView) findViewById(R.id.dob);
        license=(TextView) findViewById(R.id.license);
        street=(TextView) findViewById(R.id.street);
        submit=(Button) findViewById(R.id.login_button);
        imgp=(ImageView) findViewById(R.id.imgview);
        home = (RelativeLayout) findViewById(R.id.homerel);
        points = (RelativeLayout) findViewById(R.id.homepoints);
        noti=(ImageView) findViewById(R.id.noti);
        mrp=(RelativeLayout) findViewById(R.id.homemrp);
        tc=(ImageView) findViewById(R.id.tc);
        // Started only after every field view is bound, since the task's onPostExecute writes into
        // those views.
        getProfile();
        // Each navigation listener finishes this screen after starting the next one, so back does
        // not return here.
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
        tc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent showInvoice = new Intent(getApplicationContext(), Activity_tc.class);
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
        // Checks run top to bottom and stop at the first failure with a single toast. Emptiness of
        // email, city, address, pincode, name, UID, dealer and mobile is checked before the email
        // format, then DOB, street and anniversary are checked.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(email.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Email Field is empty", Toast.LENGTH_SHORT).show();
                }else if(city.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "City Field is empty", Toast.LENGTH_SHORT).show();
                }else if(address.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Address Field is empty", Toast.LENGTH_SHORT).show();
                }else if(pcode.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Pincode Field is empty", Toast.LENGTH_SHORT).show();
                }else if(name.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Name Field is empty", Toast.LENGTH_SHORT).show();
                }else if(dcode.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "UID Field is empty", Toast.LENGTH_SHORT).show();
                }else if(dname.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Dealer Field is empty", Toast.LENGTH_SHORT).show();
                }else if(mobno.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Mobile no Field is empty", Toast.LENGTH_SHORT).show();
                }else if(!isValidEmail(email.getText().toString())) {
                    Toast.makeText(EditProfile.this, "Email not valid !! ", Toast.LENGTH_SHORT).show();
                }
                else if(dob.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "DOB Field is empty !! ", Toast.LENGTH_SHORT).show();
                }
                else if(street.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Street Field is empty !! ", Toast.LENGTH_SHORT).show();
                }
                else if(anni.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(EditProfile.this, "Anniversary Field is empty !! ", Toast.LENGTH_SHORT).show();
                }
                else if(gst.getText().toString().length()==0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this);
                    builder.setMessage("Are you sure You want to update profile ?");
                    // Cancelable, so back or a tap outside closes the dialog without updating.
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The update starts only from Yes. No only closes the dialog.
                                    updateProfile();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if(12 == gst.getText().toString().length()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this);
                    builder.setMessage("Are you sure You want to update profile ?");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    updateProfile();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }

                else {
                    Toast.makeText(EditProfile.this, "Aadhar not valid !! ", Toast.LENGTH_SHORT).show();
                }





            }
        });


    }
    /**
     * With no connected network only a toast is shown and the fields keep their layout defaults.
     * On Honeycomb and later the thread pool executor lets this task run alongside other
     * AsyncTasks instead of queuing on the serial executor.
     */
    private void getProfile() {
        if (isOnline(getApplicationContext())) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                new ProcessGetProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}else {
                new ProcessGetProfile().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }
    private void updateProfile() {
        if (isOnline(getApplicationContext())) {
            // Same executor choice as getProfile(). With no connected network, only a toast is shown
            // and the confirmed edit is not retried.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                new ProcessUpdateProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                new ProcessUpdateProfile().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns false for null or empty input through TextUtils.isEmpty. Otherwise the whole text
     * must match the platform's email pattern. It is static and reads no activity state.
     */
    public static boolean isValidEmail(CharSequence target) {
        if(TextUtils.isEmpty(target)){
            return false;
        }else{
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the service or
     * the network list is null, or when no entry is connected.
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
    /**
     * Closes a dialog still showing, so it does not stay attached to a destroyed window; the
     * task's own dismiss later does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vDialog != null && vDialog.isShowing()) {
            vDialog.dismiss();
        }
    }

    /**
     * Reads the screen on the UI thread in onPreExecute, sends the JSON on a worker thread, and on
     * a "true" reply reopens this screen.
     */
    private class ProcessUpdateProfile extends AsyncTask<String, String, String> {
        SharedPreferences.Editor pref_editor;
        /**
         * Trimmed copies of the screen, taken in onPreExecute. The JSON uses address1, email1 and
         * pinc; gst, dob, street and anni are read from their views untrimmed.
         */
        private String name1, dealerc, mob, sapcode, dealer, email1,profile,state1,city1,address1,reg,dealern,pinc;
        private JSONObject profileJson;

        @Override
        protected void  onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            name1 = userPrefer.getString(Props.NAME, "");
            dealer = name.getText().toString().trim();
            email1 = email.getText().toString().trim();
            city1 = city.getText().toString().trim();
            state1 = network.getText().toString().trim();
            address1 = address.getText().toString().trim();
            mob = mobno.getText().toString().trim();
            reg = region.getText().toString().trim();
            dealerc = dcode.getText().toString().trim();
            dealern = dname.getText().toString().trim();
            pinc = pcode.getText().toString().trim();
            // Built on the UI thread so doInBackground never touches views.
            profileJson = new JSONObject();
            try {
                // The user id comes from preferences, not from the screen, and is "" if none is
                // stored. The gst text is sent under "Aaadhar" and the anniversary under "mdate".
                // These are the same keys ProcessGetProfile reads back.
                profileJson.put("uid", userPrefer.getString(Props.UID, ""));
                profileJson.put("Address", address1);
                profileJson.put("Email", email1);
                profileJson.put("Pincode", pinc);
                profileJson.put("Aaadhar", gst.getText().toString());
                profileJson.put("DOB", dob.getText().toString());
                profileJson.put("Street", street.getText().toString());
                profileJson.put("mdate", anni.getText().toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected String doInBackground(String... args) {
            // publishProgress makes onProgressUpdate run on the UI thread, and that is where the
            // dialog is shown. The dialog therefore appears once the background work has begun.
            publishProgress("Please Wait...");
            UserFunctions fun = new UserFunctions();
            // A blocking call on the worker thread that returns the raw response text.
            String resultJson = fun.updateEditprofile(profileJson.toString());
            return resultJson;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only a body equal to "true", ignoring case and surrounding whitespace, counts as
                // success. For example, " TRUE " succeeds and "false" shows the failure toast. A
                // null result throws here, and the catch below shows "Please Try again." with the
                // exception message.
                if(result.trim().equalsIgnoreCase("true")) {
                    Toast.makeText(EditProfile.this, "Updated Sucessfully", Toast.LENGTH_SHORT).show();
                    // Disabled so the button cannot submit again before the screen restarts.
                    submit.setEnabled(false);
                    // The screen restarts itself, so a fresh ProcessGetProfile reloads the saved values from
                    // the server.
                    Intent intent = new Intent(EditProfile.this, EditProfile.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Toast.makeText(EditProfile.this, "Failed to Update ", Toast.LENGTH_SHORT).show();

                }




            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "Please Try again."+e.getMessage(), Toast.LENGTH_SHORT).show();

            }
            // Runs on every path, after the success, failure or exception toast.
            vDialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(String... text) {

            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request is running.
            vDialog = new ProgressDialog(EditProfile.this);
            vDialog.setMessage("Please wait..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();

        }

    }

    /**
     * Loads the profile on a worker thread and copies each present JSON key into its field on the
     * UI thread.
     */
    private class ProcessGetProfile extends AsyncTask<String, String, String> {
        SharedPreferences.Editor pref_editor;
        private String name1, appVersion, sapcode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            // The profile is looked up by the stored mobile number, which is "" if none is stored.
            sapcode = userPrefer.getString(Props.MOBILENO, "");
        }
        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            UserFunctions functions = new UserFunctions();
            // Runs on the worker thread and returns the raw response text.
            String resultJson = functions.Editprofileget(sapcode, "S");
            return resultJson;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fields are left untouched when the body is "null" or empty, or when it contains
            // "Try again " with a trailing space. In those cases only the dialog is dismissed.
            if (!result.equalsIgnoreCase("null")
                    && !result.equalsIgnoreCase("")
                    && !result.contains("Try again ")) {
                try {
                    JSONObject jResult = new JSONObject(result);
                    // Each key is optional. A missing key leaves that field with its previous
                    // text, so a partial reply fills only some fields.
                    if (jResult.has("Name")) {

                        name.setText( jResult.getString("Name"));}
                    if (jResult.has("Email")) {
                        email.setText(jResult.getString("Email"));}

                    if (jResult.has("City")) {
                        city.setText(jResult.getString("City"));
                    }
                    if (jResult.has("State")) {
                        network.setText(jResult.getString("State"));
                    }
                    if (jResult.has("Address")) {
                        address.setText(jResult.getString("Address"));
                    }
                    if (jResult.has("Mobileno")) {
                        mobno.setText(jResult.getString("Mobileno"));
                    }
                    if (jResult.has("UID")) {
                        dcode.setText(jResult.getString("UID"));
                    }
                    if (jResult.has("DName")) {
                        dname.setText(jResult.getString("DName"));
                    }
                    if (jResult.has("Region")) {
                        region.setText(jResult.getString("Region"));
                    }
                    if (jResult.has("Aaadhar")) {
                        gst.setText(jResult.getString("Aaadhar"));
                    }
                    if (jResult.has("Pincode")) {
                        pcode.setText(jResult.getString("Pincode"));
                    }

                    if (jResult.has("DOB")) {
                        dob.setText(jResult.getString("DOB"));
                    }
                    if (jResult.has("Street")) {
                        street.setText(jResult.getString("Street"));
                    }
                    if (jResult.has("mdate")) {
                        anni.setText(jResult.getString("mdate"));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Please Try again."+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            vDialog.dismiss();
        }
        @Override
        protected void onProgressUpdate(String... text) {

            super.onPreExecute();
            vDialog = new ProgressDialog(EditProfile.this);
            vDialog.setMessage("Please wait..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();

        }

    }
}
