/*
 * Runs a registration quiz screen: once the user answers five multiple-choice questions and ticks
 * the terms box, it sends the stored profile and an answer sheet to the server, gets back a
 * numeric one-time code, checks the code the user types against it locally, and then activates the
 * account. Each network step is its own AsyncTask: ProcessLogIn yields the code, ProcessSendOTP
 * asks for a resend, ProcessActivate stores the returned profile and opens InvEntryActivity, and
 * ProcessmNotify then records a notification flag. All of them read and write the
 * SharedPreferences held in userPrefer, and the q1 to q5 fields carry the answers from
 * radio_values into ProcessLogIn.
 */
package com.quasavo.parryvaibhav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;
import com.zalvaria.wnotify.util.mNotify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login1 extends AppCompatActivity {

    /**
     * Preferences file named by Props.USERPREFERENCES. Its SMOB entry supplies the mobile number
     * every task sends, and its OTP entry holds the code the server returned.
     */
    private SharedPreferences userPrefer;
    /**
     * Rebuilt on each ProcessLogIn run from the stored profile and the five answers; signIn
     * receives its text form.
     */
    private JSONObject register_details;
    /**
     * Holds the wrapped form {"RegDetails":[register_details]}, built alongside register_details;
     * the request itself sends register_details, not this string.
     */
    String jsonStr;
    Button register;
    /**
     * timer is the link that reopens the code entry dialog and gotp the one that asks for a
     * resend; both change text, visibility and clickability as the code flow moves on.
     */
    private TextView timer,gotp;
    /**
     * Set in onStart rather than onCreate, so instance() returns null until some Login1 has
     * reached onStart.
     */
    private static Login1 inst;
    /**
     * Answer text for each quiz question, filled by radio_values; null means that question has
     * never had a choice checked.
     */
    public String q1,q2,q3,q4,q5;
    private TextView tc;
    private CheckBox chkTC;
    /**
     * Wraps the quiz. Its visibility doubles as the state flag onBackPressed reads, since it
     * becomes INVISIBLE once a code has been received.
     */
    private ScrollView sv;

    public static Login1 instance() {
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
        setContentView(R.layout.login1);
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, MODE_PRIVATE);
        register = (Button) findViewById(R.id.login_button);
        timer = (TextView) findViewById(R.id.timer);
        gotp = (TextView) findViewById(R.id.resendotp);
        tc = (TextView)findViewById(R.id.tc);
        chkTC = (CheckBox) findViewById(R.id.chkTC);
        sv = (ScrollView) findViewById(R.id.sv);
        // The underline and blue colour make these text views read as links; the underline flag is
        // OR-ed in so the existing paint flags are kept.
        gotp.setPaintFlags(gotp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        gotp.setTextColor(Color.BLUE);

        timer.setPaintFlags(gotp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timer.setTextColor(Color.BLUE);

        tc.setPaintFlags(tc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tc.setTextColor(Color.BLUE);

        tc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showtcDialog();
            }
        });




        chkTC.setText("I agree terms and condition of this program");



        // Checks run in order: answers first, then the terms box, and only then the network call,
        // so no request starts with an incomplete answer sheet.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before the null test, because it is what copies the current radio
                // selections into q1 to q5.
                radio_values();
                if (q1 == null || q2 == null || q3 == null || q4 == null || q5 == null ){
                    Toast.makeText(Login1.this,"Answer all the Questions" , Toast.LENGTH_SHORT).show();
                }
                else {

                    if (!chkTC.isChecked()) {
                        Toast.makeText(Login1.this.getApplicationContext(), "Please agree Terms and Conditions..", Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        LoginAsync();

                    }
                }
            }
        });

        gotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is disabled before the request so repeated taps cannot start several
                // resend tasks; GetOTP or ProcessSendOTP turn it back on when the resend cannot
                // start or fails.
                gotp.setClickable(false);
                GetOTP();

            }
        });

        timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtpDialog();

            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Starts ProcessLogIn only when some network reports CONNECTED; otherwise it shows a toast and
     * nothing else changes.
     */
    private void LoginAsync() {
        if (isOnline(getApplicationContext())) {
            // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
            // executor, so the thread pool is chosen to let this task run beside others; older
            // releases only offer execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessLogIn().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessLogIn().execute();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    private void GetOTP() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessSendOTP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessSendOTP().execute();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
            // Re-enables the resend link that its click handler disabled, because no task will run
            // to do it.
            gotp.setClickable(true);
        }
    }

    /**
     * Walks every NetworkInfo the ConnectivityManager reports and returns true on the first one in
     * the CONNECTED state; a null manager, a null array or no connected entry gives false.
     */
    private boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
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
     * The dialog ignores back and outside touches, so only Verify or Cancel closes it; either way
     * the user can reopen it through the timer link.
     */
    private void showOtpDialog() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setTitle("Enter OTP");
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.otp);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Verify",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String entered_otp = userInput.getText().toString();
                                // An empty entry only gives a toast, and the button still closes
                                // the dialog, so the user must tap the link again to retry.
                                if (entered_otp.equals("")) {
                                    Toast.makeText(getApplicationContext(), "Enter Valid OTP.", Toast.LENGTH_SHORT).show();
                                } else {
                                    verifyOTP(entered_otp);
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Shows the tc layout in a non-cancelable dialog whose single Ok button just closes it; it
     * does not tick chkTC.
     */
    private void showtcDialog() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.tc, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        // set tc.xml to alertdialog builder
        alertDialogBuilder.setTitle("Terms and Conditions");
        alertDialogBuilder.setView(promptsView);


        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Checks the entered code locally against the one ProcessLogIn saved under Props.OTP, ignoring
     * surrounding spaces and letter case; for example, stored "4821" and entered " 4821 " match.
     * On a match both links are hidden and activation starts; otherwise only a toast appears and
     * the user may try again.
     */
    private void verifyOTP(String otp) {
        String stored_otp = userPrefer.getString(Props.OTP, "");
        // Logs only the length of the stored code, not its value.
        Log.d("storedotp:", "stored OTP length " + stored_otp.length());
        if (otp.trim().equalsIgnoreCase(stored_otp.trim())) {

            timer.setVisibility(View.GONE);
            gotp.setVisibility(View.GONE);
            activate(); // Registration
        } else {
            Toast.makeText(getApplicationContext(), "OTP seems to be wrong.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same online check and executor choice as LoginAsync, applied to ProcessActivate.
     */
    private void activate() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessActivate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessActivate().execute();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "No Intenet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other starters, this one shows nothing when offline, so the MNOTIFY flag is then
     * left unchanged.
     */
    private void mNotifyRegister() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessmNotify().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessmNotify().execute();
            }
        }
    }


    /**
     * Registers the stored mobile number, city and name through mNotify, then saves Props.MNOTIFY
     * as "Y" when the trimmed reply equals "Success" in any letter case, else "N".
     */
    private class ProcessmNotify extends AsyncTask<String, String, String> {

        private String params;
        SharedPreferences.Editor pref_editor;
        private String userId;
        private String city="";
        private String name="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();

            userId = userPrefer.getString(Props.SMOB, "");
            city = userPrefer.getString(Props.CITY,"");
            name = userPrefer.getString(Props.NAME,"");
        }

        protected String doInBackground(String... args) {

            publishProgress("Please Wait...");
            String s="Fail";
            // With no stored mobile number the remote call is skipped and "Fail" is returned,
            // which onPostExecute records as "N".
            if (userId == null || userId.equals("")) {
                return s;
            }
            mNotify mnotify = new mNotify(getApplicationContext());
            // The last argument is a single space; onPostExecute compares the trimmed reply.
            String resultJson = mnotify.registerUser(userId,city,name," ");
            return (resultJson.trim());

        }

        protected void onPostExecute(String result) {
            if (result.equalsIgnoreCase("Success")) {
                pref_editor.putString(Props.MNOTIFY, "Y");
            } else {
                pref_editor.putString(Props.MNOTIFY, "N");
            }
            pref_editor.commit();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
        }
    }

    /**
     * Activates the account after the code matched. It sends the mobile number, device id, app
     * version and a fixed "Y" flag, and on a success status copies the server's profile fields
     * into preferences before moving to InvEntryActivity.
     */
    private class ProcessActivate extends AsyncTask<String, String, String> {

        private ProgressDialog vDialog;
        SharedPreferences.Editor pref_editor;
        private String userId;
        private String deviceid;
        private String appVersion;

        /**
         * userId is read when the task object is built, which happens on the UI thread inside
         * activate().
         */
        public ProcessActivate() {
            userId = userPrefer.getString(Props.SMOB, "");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pref_editor = userPrefer.edit();
            // DeviceID derives the id from the context and mobile number; the same id is sent and
            // later stored under Props.DEVICEID.
            deviceid = DeviceID.getID(getApplicationContext(), userId);
            // Any failure reading the package's versionName leaves appVersion as an empty string
            // instead of stopping activation.
            try {
                appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (Exception ex) {
                appVersion = "";
            }

        }

        protected String doInBackground(String... args) {
            // Its onProgressUpdate creates vDialog; that update is queued to the UI thread before
            // the result, so onPostExecute finds the dialog set.
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.activate(userId, deviceid, appVersion, "Y");
            return (resultJson);

        }

        protected void onPostExecute(String result) {
            try {
                // A reply that is not a JSON object lands in the JSONException catch, which shows
                // the parser message in a toast.
                JSONObject jResult = new JSONObject(result);
                if (jResult.has(Props.STATUS)) {
                    // The status is compared case-insensitively with Props.SUCCESS. Any other
                    // status text is shown to the user as it is, and a reply with no status asks
                    // the user to try again.
                    if (jResult.getString(Props.STATUS).equalsIgnoreCase(Props.SUCCESS)) {
                        // create user object and put all data in Shared Pref.
                        pref_editor.putString(Props.UID, jResult.getString(Props.UID));
                        pref_editor.putString(Props.MOBILENO, userId);
                        pref_editor.putString(Props.DEVICEID, deviceid);
                        pref_editor.putString(Props.DEAL_JARRAY, "");
                        pref_editor.putString(Props.CITY, jResult.getString(Props.CITY));
                        pref_editor.putString(Props.NAME, jResult.getString(Props.NAME));
                        // Required keys use getString, so a missing one throws, skips every later
                        // put and the commit, and falls to the catch with a retry toast.
                        pref_editor.putString(Props.INV_LAST_DAYS, jResult.getString(Props.INV_LAST_DAYS));
                        // These three keys are optional: each sits in its own try, so a missing
                        // one is skipped without aborting the others.
                        try {
                            pref_editor.putString(Props.INV_ACCEPT_DATE, jResult.getString(Props.INV_ACCEPT_DATE));
                        } catch (Exception excep) {
                        }
                        try {
                            pref_editor.putString(Props.INV_IMG_CHECK, jResult.getString(Props.INV_IMG_CHECK));
                        } catch (Exception excep) {
                        }
                        try {
                            pref_editor.putString(Props.INVNO_REGEX, jResult.getString(Props.INVNO_REGEX));
                        } catch (Exception excep) {
                        }

                        pref_editor.putString(Props.REPORT_LAST_MONTH, jResult.getString(Props.REPORT_LAST_MONTH));
                        pref_editor.putString(Props.REPORT_LOOKUP_DAYS, jResult.getString(Props.REPORT_LOOKUP_DAYS));
                        pref_editor.putString(Props.SERVER_DATE, jResult.getString(Props.SERVER_DATE));
                        // Committed synchronously before InvEntryActivity starts, so that screen
                        // can read the new values.
                        pref_editor.commit();
                        Intent showInvoice = new Intent(getApplicationContext(), InvEntryActivity.class);
                        startActivity(showInvoice);
                        finish();
                        // Runs after finish(), which only schedules this activity's end, so the
                        // notification task still starts.
                        mNotifyRegister();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + jResult.getString(Props.STATUS), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please Try again.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), "Please Try again." + je.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please Try again." + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            vDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(Login1.this);
            vDialog.setMessage("Please wait..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }

    /**
     * Asks the server to resend a code, passing the mobile number and the stored code, or "-1" if
     * none was saved. A trimmed reply of "false" in any case counts as failure; anything else
     * counts as success.
     */
    private class ProcessSendOTP extends AsyncTask<String, String, String> {

        private ProgressDialog vDialog;
        SharedPreferences.Editor pref_editor;
        private String userId;
        private String otp;

        public ProcessSendOTP() {
            userId = userPrefer.getString(Props.SMOB, "");
            otp = userPrefer.getString(Props.OTP, "-1");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
        }

        /**
         * Uses the userId and otp captured in the constructor, so a code saved after this task was
         * created is not the one sent.
         */
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.resendOTP(userId, otp);
            return (resultJson);

        }

        protected void onPostExecute(String result) {
            if(result.trim().equalsIgnoreCase("false"))
            {
                Toast.makeText(getApplicationContext(), "Fail to resend OTP", Toast.LENGTH_SHORT).show();
                gotp.setClickable(true);  }
            else
            {
                Toast.makeText(getApplicationContext(), "Please Wait we will send OTP!!", Toast.LENGTH_SHORT).show();
                // On success the enter-code link is shown and the resend link hidden; on failure
                // only the resend link is made clickable again.
                timer.setVisibility(View.VISIBLE);
                gotp.setVisibility(View.GONE);
            }
            vDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(Login1.this);
            vDialog.setMessage("Requesting OTP..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }


    /**
     * Sends the registration. It collects the stored profile fields and the quiz answers into one
     * JSON object, posts it with the mobile number and device id through signIn, and turns the
     * reply into one of three outcomes.
     */
    private class ProcessLogIn extends AsyncTask<String, String, String> {

        private String deviceId;
        private ProgressDialog vDialog;
        private String userId;
        SharedPreferences.Editor pref_editor;

        public ProcessLogIn() {
            userId = userPrefer.getString(Props.SMOB, "");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            deviceId = DeviceID.getID(getApplicationContext(), userId);
            vDialog = new ProgressDialog(Login1.this);
            vDialog.setMessage("Connecting ...");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
            vDialog.dismiss();
        }

        protected String doInBackground(String... args) {

            publishProgress("Please Wait...");
            // Profile values come from preferences that must already be filled; a missing key
            // becomes an empty string.
            String sname = userPrefer.getString(Props.SNAME, "");
            String userid = userPrefer.getString(Props.SMOB, "");
            String sdob = userPrefer.getString(Props.DOB, "");
            String sdealername = userPrefer.getString(Props.DNAME, "");
            String saddress = userPrefer.getString(Props.ADDRESS, "");
            String sstreet = userPrefer.getString(Props.STREETNAME, "");
            String scity = userPrefer.getString(Props.SCITY, "");
            String spin = userPrefer.getString(Props.PIN, "");
            String sfname = userPrefer.getString(Props.FNAME, "");
            String saadhar = userPrefer.getString(Props.AADHAR, "");
            if (q1 != null && q2 != null && q3 != null && q4 != null && q5 != null) {
                register_details = new JSONObject();
                try {
                    register_details.put("name", sname);
                    register_details.put("mobno", userid);
                    register_details.put("dob", sdob);
                    register_details.put("dealer", sdealername);
                    register_details.put("address",saddress);
                    register_details.put("street",sstreet);
                    register_details.put("city", scity);
                    register_details.put("pin", spin);
                    register_details.put("fname", sfname);
                    register_details.put("idno", saadhar);
                    // Packs the five answers into one string; for example, q1 "Dubai" and q2
                    // "2017" make it start "Q1-Dubai,Q2-2017,", with Q3 to Q5 following the same
                    // pattern.
                    register_details.put("ANSSheet","Q1-"+q1+",Q2-"+q2+",Q3-"+q3+",Q4-"+q4+",Q5-"+q5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(register_details);
                JSONObject regObj = new JSONObject();
                try {
                    regObj.put("RegDetails",jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonStr = regObj.toString();
                System.out.println("jsonString: " + register_details.toString());
            }
            String resultJson = UserFunctions.signIn(userId, deviceId,register_details.toString());

            return  (resultJson);

        }

        protected void onPostExecute(String result) {
            try {
                // A reply of "NF" means the number is not registered, and an all-digit reply such
                // as "5307" is the code to verify; any other text is shown as a toast.
                if (result.trim().equals("NF")) {
                    // Tell user that his ph no not registered
                    Toast.makeText(getApplicationContext(), "You are not a registered user", Toast.LENGTH_SHORT).show();
                    vDialog.dismiss();
                } else if(result.trim().matches("^\\d+$")){
                    //verify otp
                    Toast.makeText(getApplicationContext(), "Please wait..We will send OTP..", Toast.LENGTH_LONG).show();

                    // The reply is stored untrimmed; verifyOTP trims both sides, so whitespace
                    // around the server's code does not break the match.
                    pref_editor.putString(Props.OTP, result);
                    pref_editor.commit();
                    // Locks the quiz: the submit button is disabled and the scroll view hidden,
                    // which also stops onBackPressed from leaving the screen.
                    register.setEnabled(false);
                    sv.setVisibility(View.INVISIBLE);
                    // The numbered labels tell the user to enter the code first and only then ask
                    // for a resend.
                    gotp.setText("2. Click here to Resend OTP");
                    gotp.setClickable(true);
                    timer.setText("1. Click here to Enter OTP");
                    timer.setClickable(true);
                    showOtpDialog();
                }else{
                    Toast.makeText(getApplicationContext(), ""+result, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any runtime error ends here, including a null result, which throws on trim().
                Toast.makeText(getApplicationContext(), "Please Try again.Check Data Connection ", Toast.LENGTH_SHORT).show();
            }

            vDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(Login1.this);
            vDialog.setMessage("Signing In..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }

    /**
     * Reads each of the five radio groups g1 to g5 and maps the checked button to its answer text.
     * The a, b and c ids map to the first three options, and any other checked id falls to the
     * fourth. For example, with q2c checked in g2, getCheckedRadioButtonId returns R.id.q2c and q2
     * becomes "2015". An id of -1 means nothing is checked, so that field keeps its previous
     * value, which is null at first.
     */
    public void radio_values()
    {
        RadioGroup Group1 = (RadioGroup)findViewById(R.id.g1);
        int selectedId = Group1.getCheckedRadioButtonId();
        if(selectedId != -1) {
            if (selectedId == R.id.q1a) {
                q1 = "Dubai";
            } else if (selectedId == R.id.q1b) {
                q1 = "japan";
            } else if (selectedId == R.id.q1c) {
                q1 = "Australia";
            } else {
                q1 = "Spain";
            }
        }
        RadioGroup Group2 = (RadioGroup)findViewById(R.id.g2);
        int selectedId1 = Group2.getCheckedRadioButtonId();
        if(selectedId1 != -1) {
            if (selectedId1 == R.id.q2a) {
                q2 = "2017";
            } else if (selectedId1 == R.id.q2b) {
                q2 = "2012";
            } else if (selectedId1 == R.id.q2c) {
                q2 = "2015";
            } else {
                q2 = "2010";
            }
        }


        RadioGroup Group3 = (RadioGroup)findViewById(R.id.g3);
        int selectedId2 = Group3.getCheckedRadioButtonId();
        if(selectedId2 != -1) {
            if (selectedId2 == R.id.q3a) {
                q3 = "Cascade";
            } else if (selectedId2 == R.id.q3b) {
                    q3 = "Corona";
            } else if (selectedId2 == R.id.q3c) {
                q3 = "Constallation";
            } else {
               q3 = "Caroma";
            }
        }

        RadioGroup Group4 = (RadioGroup)findViewById(R.id.g4);
        int selectedId3 = Group4.getCheckedRadioButtonId();
        if(selectedId3 != -1) {
            if (selectedId3 == R.id.q4a) {
                q4 = "Taps";
            } else if (selectedId3 == R.id.q4b) {
                q4 = "Waterheater";
            } else if (selectedId3 == R.id.q4c) {
                q4 = "Sanitaryware";
            } else {
                q4 = "All of These";
            }
        }

        RadioGroup Group5 = (RadioGroup)findViewById(R.id.g5);
        int selectedId4 = Group5.getCheckedRadioButtonId();
        if(selectedId4 != -1) {
            if (selectedId4 == R.id.q5a) {
                q5 = "18000000001";
            } else if (selectedId4 == R.id.q5b) {
                q5 = "18000000002";
            } else if (selectedId4 == R.id.q5c) {
                q5 = "18000000003";
            } else {
                q5 = "18000000004";
            }
        }
    }

    /**
     * A visibility of 0 is View.VISIBLE: while the quiz is shown, back opens LoginActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and closes this screen. Once a code has arrived the scroll view is
     * INVISIBLE, and since super is never called, back then does nothing.
     */
    @Override
    public void onBackPressed() {
        int vs= sv.getVisibility();
        if(vs == 0)
        {
            Intent showLogin = new Intent(getApplicationContext(), LoginActivity.class);
            showLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(showLogin);
            finish();

        }
    }

}
