/*
 * Collects a user's mobile number and profile details, verifies the number by one-time password,
 * and activates the device before handing over to invoice entry. When the mobile field loses focus
 * with ten characters, ProcessPdetails fetches any saved profile, stores it in the shared
 * preferences and fills the form. The login button checks and saves the form. The OTP itself is
 * either matched from an incoming message by parseOTP or typed into a dialog and checked by
 * verifyOTP. A match runs ProcessActivate, which stores the account settings and starts
 * InvEntryActivity, and then ProcessmNotify records whether notification registration worked. The
 * background tasks share state through userPrefer, the form views, smsTimer and the resend link.
 */
package com.quasavo.parryvaibhav;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;
import com.zalvaria.wnotify.util.mNotify;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the date-set listener for DatePickerFragment, which casts its host activity to
 * OnDateSetListener, so onDateSet receives the date of birth chosen here.
 */
public class LoginActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    // UI references.
    private TextView timer;
    private TextView gotp;
    private CheckBox chkTC;
    private EditText useridTextView;
    private EditText name;
    private TextView dob;
    private EditText dealername;
    private EditText address;
    private EditText street;
    private EditText city;
    private EditText pin;
    private EditText fname;
    private EditText aadhar;
    private SharedPreferences userPrefer;
    /**
     * One timer of 60 seconds with 1-second ticks, created in onCreate and reused: it is started
     * after an OTP is issued or resent, and cancelled when a matching message arrives.
     */
    SMSCountDownTimer smsTimer;
    private Button loginButton;
    /**
     * Mobile number captured when the number field loses focus; ProcessPdetails reads it in the
     * background, so it must be set before pdetais runs.
     */
    public String mnumb;
    /**
     * Static handle to the activity, set in onStart, so that code holding no reference can reach
     * it.
     */
    private static LoginActivity inst;

    /**
     * Returns the most recently started instance, or null if onStart has not run yet in this
     * process.
     */
    public static LoginActivity instance() {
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
        setContentView(R.layout.login);
        // Every task below reads and writes this same private preferences file; the keys come from
        // Props.
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, MODE_PRIVATE);
        chkTC = (CheckBox) findViewById(R.id.chkTC);
        useridTextView = (EditText) findViewById(R.id.userid);
        name = (EditText) findViewById(R.id.name);
        dob = (TextView) findViewById(R.id.dob);
        dealername = (EditText) findViewById(R.id.dealernme);
        address = (EditText) findViewById(R.id.address);
        street = (EditText) findViewById(R.id.street);
        city = (EditText) findViewById(R.id.city);
        pin = (EditText) findViewById(R.id.pin);
        fname = (EditText) findViewById(R.id.Fname);
        aadhar = (EditText) findViewById(R.id.aadhar);
        timer = (TextView) findViewById(R.id.timer);
        gotp = (TextView) findViewById(R.id.resendotp);
        // 60000 ms total with a 1000 ms interval gives one onTick per second, counting from 01:00
        // down to 00:00.
        smsTimer = new SMSCountDownTimer(60000, 1000);
        // ORs in the underline flag so the resend text looks like a link without losing the paint
        // flags already set.
        gotp.setPaintFlags(gotp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        gotp.setTextColor(Color.BLUE);
        loginButton = (Button) findViewById(R.id.login_button);

        // Already registered users go straight to invoice entry
        if (userPrefer.contains(Props.MOBILENO)) {
            // Presence of the MOBILENO key is the marker for a finished activation, because only
            // ProcessActivate writes it, on success.
            Intent showInvoice = new Intent(getApplicationContext(), InvEntryActivity.class);
            startActivity(showInvoice);
            finish();
        }

        // Show a date picker when the date of birth field is clicked
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first, so it does not cover the date picker dialog.
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                datePicker(v);
            }
        });

        // Set up the login form.
        useridTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks only when focus leaves the field. A short entry such as "12345" has
                // length 5, so it is cleared with a toast; exactly ten characters starts the
                // profile lookup.
                if (!hasFocus) {
                    mnumb = useridTextView.getText().toString();
                    if (mnumb.length() != 10) {
                        Toast.makeText(LoginActivity.this, "Enter Valid Mobile Number", Toast.LENGTH_SHORT).show();
                        useridTextView.setText("");
                    } else
                        pdetais(); //  getPdetais webservice calling
                }
            }
        });
        // Set up the login form.
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads every field first; the chain below then reports only the first problem
                // found per tap, in form order, and moves focus to that field.
                String userid = useridTextView.getText().toString();
                String sname = name.getText().toString();
                String sdob = dob.getText().toString();
                String sdealername = dealername.getText().toString();
                String saddress = address.getText().toString();
                String sstreet = street.getText().toString();
                String scity = city.getText().toString();
                String spin = pin.getText().toString();
                String sfname = fname.getText().toString();
                String saadhar = aadhar.getText().toString();
                if (sname.equals("")) {
                    Toast.makeText(getApplicationContext(), "Name field is empty!", Toast.LENGTH_LONG).show();
                    name.requestFocus();
                } else if (userid.equals("") || userid.length() != 10) {
                    Toast.makeText(getApplicationContext(), "Enter Valid Mobile Number.", Toast.LENGTH_SHORT).show();
                    useridTextView.requestFocus();
                } else if (sdob.equals("")) {
                    Toast.makeText(getApplicationContext(), "Date of Birth field is empty!", Toast.LENGTH_LONG).show();
                    dob.requestFocus();
                } else if (sdealername.equals("")) {
                    Toast.makeText(getApplicationContext(), "Dealer name field is empty!", Toast.LENGTH_LONG).show();
                    dealername.requestFocus();
                } else if (saddress.equals("")) {
                    Toast.makeText(getApplicationContext(), "Address field is empty!", Toast.LENGTH_LONG).show();
                    address.requestFocus();
                } else if (sstreet.equals("")) {
                    Toast.makeText(getApplicationContext(), "Street field is empty!", Toast.LENGTH_LONG).show();
                    street.requestFocus();
                } else if (scity.equals("")) {
                    Toast.makeText(getApplicationContext(), "City field is empty!", Toast.LENGTH_LONG).show();
                    city.requestFocus();
                } else if (spin.equals("")) {
                    Toast.makeText(getApplicationContext(), "Pin field is empty!", Toast.LENGTH_LONG).show();
                    pin.requestFocus();
                } else if (sfname.equals("")) {
                    Toast.makeText(getApplicationContext(), "Father's Name field is empty!", Toast.LENGTH_LONG).show();
                    fname.requestFocus();
                } else if (saadhar.equals("")) {
                    Toast.makeText(getApplicationContext(), "Aadhar/License no field is empty!", Toast.LENGTH_LONG).show();
                    aadhar.requestFocus();
                } else {
                    // Saves the form even when the number check below fails, so the typed details
                    // outlive this screen.
                    SharedPreferences.Editor pref_editor = userPrefer.edit();
                    pref_editor.putString(Props.SNAME, sname);
                    pref_editor.putString(Props.DOB, sdob);
                    pref_editor.putString(Props.DNAME, sdealername);
                    pref_editor.putString(Props.ADDRESS, saddress);
                    pref_editor.putString(Props.STREETNAME, sstreet);
                    pref_editor.putString(Props.SCITY, scity);
                    pref_editor.putString(Props.PIN, spin);
                    pref_editor.putString(Props.FNAME, sfname);
                    pref_editor.putString(Props.AADHAR, saadhar);
                    pref_editor.commit();

                    // SMOB holds the mobile number that ProcessPdetails got from the server; an
                    // empty default means no profile was fetched, so any typed number fails the
                    // match.
                    String mno = userPrefer.getString(Props.SMOB, "");

                    // The comparison ignores case, and the number is stored again under SMOB
                    // before moving on to Login1; the activity stays open behind it.
                    if (mno.equalsIgnoreCase(userid)) {
                        pref_editor.putString(Props.SMOB, userid);
                        pref_editor.commit();
                        Intent showInvoice = new Intent(getApplicationContext(), Login1.class);
                        startActivity(showInvoice);
                    } else {
                        // On a mismatch no message is shown; focus simply returns to the name
                        // field.
                        name.requestFocus();
                    }
                }

            }
        });

        gotp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a resend, then makes the link unclickable; ProcessSendOTP makes it
                // clickable again on failure, and SMSCountDownTimer.onFinish does so at the end of
                // a countdown.
                GetOTP();
                gotp.setClickable(false);
            }
        });

        // The timer text becomes a prompt for manual OTP entry once the countdown ends, and
        // onFinish makes it clickable.
        timer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtpDialog();
            }
        });
    }

    /**
     * The fragment builds its dialog with this activity as listener, so the picked date comes back
     * through onDateSet.
     */
    public void datePicker(View view) {
        DatePickerFragment dialog = new DatePickerFragment();
        dialog.show(getSupportFragmentManager(), "fragment");
    }

    // Sets the date in the UI with the selected date.
    private void setDate(Calendar calendar) {
        // Writes the date as day-month-year with two-digit day and month, the same pattern the
        // invoice date window in DatePickerFragment parses.
        SimpleDateFormat inv_df = new SimpleDateFormat("dd-MM-yyyy");
        TextView dob = (TextView) findViewById(R.id.dob);
        dob.setText(inv_df.format(calendar.getTime()));
    }

    // Accepts the selected date of birth only if the user is at least 18.
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months start at 0, and so do GregorianCalendar months, so the value passes
        // through unchanged; the time of day is midnight.
        Calendar userAge = new GregorianCalendar(year, month, day);
        Calendar minAdultAge = new GregorianCalendar();
        // The cutoff keeps the current time of day. For a birth date exactly 18 years before
        // today, userAge is midnight while the cutoff is later that day, so before() is false and
        // the date is accepted; a date one day later is refused.
        minAdultAge.add(Calendar.YEAR, -18);
        if (minAdultAge.before(userAge)) {
            Toast.makeText(this, "Enter valid DOB, must be 18+", Toast.LENGTH_SHORT).show();
        } else {
            setDate(userAge); // DOB is OK, update field.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Runs the sign-in request on the thread pool on API 11 and later, and with plain execute on
     * older versions; offline, it only shows a toast.
     */
    private void LoginAsync() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessLogIn().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessLogIn().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    // BroadcastReceiver to receive sms messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Expects the extra "msg" to hold a JSON object with SenderID and Text fields; a missing
        // extra does nothing, and malformed JSON returns quietly after the first toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract message from intent
            Toast.makeText(getApplicationContext(), "Receiving New Message:" + intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
            String Msg = intent.getStringExtra("msg");
            if (Msg != null) {
                String sendrid, dmsg;
                try {
                    JSONObject msgObj = new JSONObject(Msg);
                    sendrid = msgObj.getString("SenderID");
                    dmsg = msgObj.getString("Text");
                } catch (JSONException e) {
                    return;
                }

                Toast.makeText(getApplicationContext(), "Login Activity Received:" + dmsg, Toast.LENGTH_LONG).show();
                // Removes the extra after reading it, so the same intent object is not parsed a
                // second time.
                intent.removeExtra("msg");
                parseOTP(sendrid, dmsg);
            }
        }
    };

    public void parseOTP(String sender, String msg) {
        // The expected message is the fixed prefix Props.OTP_FORMAT followed by the OTP stored
        // from the server. Both sides are trimmed and compared without case.
        String otp_msg = Props.OTP_FORMAT + userPrefer.getString(Props.OTP, "");
        if (msg.trim().equalsIgnoreCase(otp_msg.trim())) {
            // Stops the countdown so onFinish does not later show the resend and manual-entry
            // prompts over an activation that is already running.
            smsTimer.cancel();
            timer.setVisibility(View.GONE);
            gotp.setVisibility(View.GONE);
            activate();
        }
    }

    /**
     * Same dispatch pattern as LoginAsync, but for the resend request.
     */
    private void GetOTP() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessSendOTP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessSendOTP().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true if any network the system reports is in the CONNECTED state, and false when the
     * service or its list is null. Reachability of the server is not tested.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info[] = cm.getAllNetworkInfo();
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
     * Sign-in task. A reply made only of digits is treated as the issued OTP: it is saved and the
     * countdown starts. "NF" means the number is not registered, and any other reply is shown as
     * it is.
     */
    private class ProcessLogIn extends AsyncTask<String, String, String> {

        /**
         * Field initializers run when the task is constructed on the main thread, so the number is
         * captured at that moment; later edits do not reach the request.
         */
        private String userId = useridTextView
                .getText().toString();
        private String deviceId;
        SharedPreferences.Editor pref_editor;
        private ProgressDialog vDialog;

        public ProcessLogIn() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            // The device id is derived from the captured number, and it must be built before
            // doInBackground uses it.
            deviceId = DeviceID.getID(getApplicationContext(), userId);
            vDialog = new ProgressDialog(LoginActivity.this);
            vDialog.setMessage("Connecting ...");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
            vDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            // Mode "0" is passed to UserFunctions.signIn unchanged.
            String mode = "0";
            String resultJson = UserFunctions.signIn(userId, deviceId, mode);
            return resultJson;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.trim().equals("NF")) {
                    Toast.makeText(getApplicationContext(), "You are not a registered user", Toast.LENGTH_SHORT).show();
                    vDialog.dismiss();
                } else if (result.trim().matches("^\\d+$")) {
                    Toast.makeText(getApplicationContext(), "Please wait..We will send OTP..", Toast.LENGTH_LONG).show();

                    pref_editor.putString(Props.OTP, result);
                    pref_editor.commit();
                    // The login button stays disabled until the countdown finishes.
                    loginButton.setEnabled(false);
                    smsTimer.start();
                    timer.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), "" + result, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please Try again.Check Data Connection ", Toast.LENGTH_SHORT).show();
            }
            vDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(LoginActivity.this);
            vDialog.setMessage("Signing In..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }


    /**
     * Inner class, so its callbacks update the activity's timer, resend link and login button
     * directly.
     */
    public class SMSCountDownTimer extends CountDownTimer {
        public SMSCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Minutes are the whole minutes left, and seconds are the total seconds minus those
            // minutes. For 75000 ms that is 1 and 75 - 60 = 15, giving "01:15"; 59000 ms gives
            // "00:59".
            String progress = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(millisUntilFinished)));

            timer.setText(Html.fromHtml("<font color=\"blue\"><b>" + progress + "</b></font>"));
        }

        @Override
        public void onFinish() {
            // When the countdown ends, both retry routes open: the resend link, and the timer
            // text, which now opens the manual OTP dialog.
            gotp.setText("Click here to Resend OTP");
            gotp.setClickable(true);
            gotp.setVisibility(View.VISIBLE);
            loginButton.setEnabled(true);
            timer.setText(Html.fromHtml("<font color=\"red\"><br>OTP SMS is Not Recognized." +
                    "<u>Click here to Enter OTP</u></font>"));
            timer.setClickable(true);
        }

    }

    /**
     * Resend task. It sends the captured number together with the OTP already stored, or "-1" when
     * no OTP was saved. A reply of "false", compared without case, is a failure; any other reply
     * restarts the countdown.
     */
    private class ProcessSendOTP extends AsyncTask<String, String, String> {

        private String userId = useridTextView
                .getText().toString();

        /**
         * Read at construction, so it holds the OTP that was current when the resend link was
         * tapped.
         */
        private String otp = userPrefer.getString(Props.OTP, "-1");
        SharedPreferences.Editor pref_editor;
        private ProgressDialog vDialog;

        public ProcessSendOTP() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.resendOTP(userId, otp);
            return resultJson;

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.trim().equalsIgnoreCase("false")) {
                Toast.makeText(getApplicationContext(), "Fail to resend OTP", Toast.LENGTH_SHORT).show();
                // Only the failure path makes the link clickable again; on success the link is
                // hidden until the countdown ends.
                gotp.setClickable(true);
            } else {
                // Restarting the CountDownTimer begins a fresh 60-second count.
                smsTimer.start();
                timer.setVisibility(View.VISIBLE);
                gotp.setVisibility(View.GONE);
            }

            vDialog.dismiss();
        }


        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(LoginActivity.this);
            vDialog.setMessage("Requesting OTP..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }

    }

    /**
     * Activation task, run once an OTP matches. It sends the number, device id, app version name
     * and the flag "Y"; on a success status it stores the account settings and leaves for invoice
     * entry.
     */
    private class ProcessActivate extends AsyncTask<String, String, String> {

        /**
         * Captured at construction, so the number that was verified is the one stored under
         * MOBILENO.
         */
        private String userId = useridTextView
                .getText().toString();
        private String deviceid;
        private String appVersion;
        SharedPreferences.Editor pref_editor;
        private ProgressDialog vDialog;

        public ProcessActivate() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            deviceid = DeviceID.getID(getApplicationContext(), userId);

            try {
                // If the package info lookup throws, an empty version string is sent instead.
                appVersion = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "";
            }
        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            String resultJson = UserFunctions.activate(userId, deviceid, appVersion, "Y");
            return resultJson;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A reply that is not a JSON object throws JSONException and only shows a retry
                // toast.
                JSONObject jResult = new JSONObject(result);
                if (jResult.has(Props.STATUS)) {
                    if (jResult.getString(Props.STATUS).equalsIgnoreCase(Props.SUCCESS)) {
                        // UID, CITY, NAME, INV_LAST_DAYS and the REPORT and SERVER_DATE keys are
                        // required. If any one is missing, getString throws before commit, so none
                        // of the values from this reply are saved.
                        pref_editor.putString(Props.UID, jResult.getString(Props.UID));
                        pref_editor.putString(Props.MOBILENO, userId);
                        pref_editor.putString(Props.DEVICEID, deviceid);
                        pref_editor.putString(Props.CITY, jResult.getString(Props.CITY));
                        pref_editor.putString(Props.NAME, jResult.getString(Props.NAME));
                        pref_editor.putString(Props.INV_LAST_DAYS, jResult.getString(Props.INV_LAST_DAYS));
                        // These three keys may be absent; each lookup has its own empty catch, so
                        // a missing key skips just that value.
                        try {
                            pref_editor.putString(Props.INV_ACCEPT_DATE, jResult.getString(Props.INV_ACCEPT_DATE));
                        } catch (Exception e) {
                        }
                        try {
                            pref_editor.putString(Props.INV_IMG_CHECK, jResult.getString(Props.INV_IMG_CHECK));
                        } catch (Exception e) {
                        }
                        try {
                            pref_editor.putString(Props.INVNO_REGEX, jResult.getString(Props.INVNO_REGEX));
                        } catch (Exception e) {
                        }

                        pref_editor.putString(Props.REPORT_LAST_MONTH, jResult.getString(Props.REPORT_LAST_MONTH));
                        pref_editor.putString(Props.REPORT_LOOKUP_DAYS, jResult.getString(Props.REPORT_LOOKUP_DAYS));
                        pref_editor.putString(Props.SERVER_DATE, jResult.getString(Props.SERVER_DATE));
                        // The commit has to come before mNotifyRegister, because ProcessmNotify
                        // reads MOBILENO, CITY and NAME back from the preferences.
                        pref_editor.commit();

                        // After this, a fresh onCreate finds MOBILENO and goes straight to
                        // InvEntryActivity.
                        Intent showInvoice = new Intent(getApplicationContext(), InvEntryActivity.class);
                        startActivity(showInvoice);
                        finish();
                        //register for mNotify
                        mNotifyRegister();
                    } else {
                        // A status other than success is shown to the user as it is.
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
            // vDialog exists only if onProgressUpdate ran, hence the null check.
            if (vDialog != null) {
                vDialog.dismiss();
            }
        }


        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(LoginActivity.this);
            vDialog.setMessage("Please wait..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }


    /**
     * Registers the activated user with the mNotify service in the background and records the
     * outcome under Props.MNOTIFY as "Y" or "N"; nothing is shown to the user.
     */
    private class ProcessmNotify extends AsyncTask<String, String, String> {

        SharedPreferences.Editor pref_editor;
        private String name=  "";
        private String city=  "";
        private String userId;
        private String params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pref_editor = userPrefer.edit();
            // Reads the values ProcessActivate committed; with no stored number, doInBackground
            // skips registration and returns "Fail".
            userId = userPrefer.getString(Props.MOBILENO, "");
            city = userPrefer.getString(Props.CITY,"");
            name = userPrefer.getString(Props.NAME,"");
        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            String resultJson;
            if (userId != null && !userId.equals("")) {
                mNotify mnotify = new mNotify(getApplicationContext());
                // The reply is trimmed, and only "Success", compared without case, counts as
                // registered.
                resultJson = mnotify.registerUser(userId, city, name, " ");
                resultJson= resultJson.trim();
            } else resultJson= "Fail";

            return resultJson;

        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equalsIgnoreCase("Success")){
                pref_editor.putString(Props.MNOTIFY, "Y");
            } else{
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
     * Profile lookup for the number in mnumb. An "Active" status copies the server's profile into
     * the preferences and the form, "NotFound" closes the screen, and "Deactivated" or any other
     * status is only shown to the user.
     */
    private class ProcessPdetails extends AsyncTask<String, String, String> {
        public String reg;
        private ProgressDialog vDialog;
        public String status;
        public String flag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            publishProgress("Please Wait...");
            // Uses the activity field mnumb, set by the focus listener just before this task
            // starts.
            String resultJson = UserFunctions.getPdetails(mnumb);
            return resultJson;

        }

        @Override
        protected void onPostExecute(String result) {
            try {

                JSONObject jResult = new JSONObject(result);
                // A reply without the status key shows nothing, though the dialog is still
                // dismissed at the end.
                if (jResult.has(Props.STATUS)) {
                    status = jResult.getString("Status");
                    if (status.equalsIgnoreCase("Active")) {
                        SharedPreferences.Editor pref_editor = userPrefer.edit();
                        // Each key is copied only if present, so a missing key leaves the value
                        // already saved under that preference.
                        if (jResult.has("Name")) {
                            pref_editor.putString(Props.SNAME, jResult.getString("Name"));
                        }
                        if (jResult.has("Mobile")) {
                            pref_editor.putString(Props.SMOB, jResult.getString("Mobile"));
                        }
                        if (jResult.has("DOB")) {
                            pref_editor.putString(Props.DOB, jResult.getString("DOB"));
                        }
                        if (jResult.has("DName")) {
                            pref_editor.putString(Props.DNAME, jResult.getString("DName"));
                        }
                        if (jResult.has("Address")) {
                            pref_editor.putString(Props.ADDRESS, jResult.getString("Address"));
                        }
                        if (jResult.has("Street")) {
                            pref_editor.putString(Props.STREETNAME, jResult.getString("Street"));
                        }
                        if (jResult.has("City")) {
                            pref_editor.putString(Props.SCITY, jResult.getString("City"));
                        }
                        if (jResult.has("Pin")) {
                            pref_editor.putString(Props.PIN, jResult.getString("Pin"));
                        }
                        if (jResult.has("FName")) {
                            pref_editor.putString(Props.FNAME, jResult.getString("FName"));
                        }
                        if (jResult.has("IDNo")) {
                            pref_editor.putString(Props.AADHAR, jResult.getString("IDNo"));
                        }
                        pref_editor.commit();
                        // Values are read back from the preferences rather than from the reply, so
                        // fields the server left out still show earlier saved values, or empty
                        // text when there are none.
                        String sname = userPrefer.getString(Props.SNAME,"");
                        String userid = userPrefer.getString(Props.SMOB,"");
                        String sdob = userPrefer.getString(Props.DOB,"");
                        String sdealername = userPrefer.getString(Props.DNAME,"");
                        String saddress = userPrefer.getString(Props.ADDRESS,"");
                        String sstreet = userPrefer.getString(Props.STREETNAME,"");
                        String scity = userPrefer.getString(Props.SCITY,"");
                        String spin = userPrefer.getString(Props.PIN,"");
                        String sfname = userPrefer.getString(Props.FNAME,"");
                        String saadhar = userPrefer.getString(Props.AADHAR,"");
                        // Puts the server's Mobile value back into the number field. SMOB set here
                        // is what the login button compares against.
                        useridTextView.setText(userid);
                        name.setText(sname);
                        dob.setText(sdob);
                        dealername.setText(sdealername);
                        address.setText(saddress);
                        street.setText(sstreet);
                        city.setText(scity);
                        pin.setText(spin);
                        fname.setText(sfname);
                        aadhar.setText(saadhar);
                    } else if (status.equalsIgnoreCase("NotFound")) {
                        Toast.makeText(getApplicationContext(), "You are not a registered user", Toast.LENGTH_SHORT).show();
                        // Closes the registration screen for an unknown number.
                        finish();
                    } else if (status.equalsIgnoreCase("Deactivated")) {
                        Toast.makeText(getApplicationContext(), "Account Deactivated", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + jResult.getString(Props.STATUS), Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), "Please Try again." + je.getMessage(), Toast.LENGTH_SHORT).show();
                je.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please Try again." + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            vDialog.dismiss();
        }


        @Override
        protected void onProgressUpdate(String... text) {
            super.onPreExecute();
            vDialog = new ProgressDialog(LoginActivity.this);
            vDialog.setMessage("Please wait..");
            vDialog.setIndeterminate(false);
            vDialog.setCancelable(false);
            vDialog.show();
        }
    }

    /**
     * Starts ProcessActivate when any network is connected; otherwise shows a toast, and the OTP
     * stays stored so activation can be tried again.
     */
    private void activate() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessActivate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessActivate().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches ProcessPdetails in the same way; offline, the form is left as the user typed it.
     */
    private void pdetais() {
        if (isOnline(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessPdetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ProcessPdetails().execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other dispatchers, this one does nothing when offline, and MNOTIFY then stays
     * unwritten.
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
     * Manual counterpart of parseOTP: it compares the typed value with the stored OTP, trimmed and
     * without case, and on a match hides both prompts and starts activation.
     */
    private void verifyOTP(String otp) {
        String stored_otp = userPrefer.getString(Props.OTP, "");
        if (otp.trim().equalsIgnoreCase(stored_otp.trim())) {
            timer.setVisibility(View.GONE);
            gotp.setVisibility(View.GONE);
            activate();
        } else {
            Toast.makeText(getApplicationContext(), "OTP seems to be wrong.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a fresh dialog on each tap of the timer text. The dialog cannot be cancelled by
     * touching outside it, only by its buttons.
     */
    private void showOtpDialog() {
        // get prompts.xml view
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View promptsView = li.inflate(R.layout.prompts, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setTitle("Enter OTP");
        alertDialogBuilder.setView(promptsView);

        // The field is looked up in the inflated layout rather than in the activity, since it
        // belongs only to the dialog.
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.otp);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Verify",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // verify the OTP entered by the user
                                String entered_otp = userInput.getText().toString();
                                // An empty entry only shows a toast. The dialog closes anyway, and
                                // the user reopens it from the timer text.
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
                                // Cancel only closes the dialog; the stored OTP and the timer
                                // state stay as they were.
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();


    }

    /**
     * Static nested fragment, so it can be recreated without an outer instance; it reaches its
     * host only through getActivity.
     */
    public static class DatePickerFragment extends DialogFragment {

        /**
         * userPrefer is never assigned in the shown code. curdte is set only when an invoice date
         * window is applied.
         */
        SharedPreferences userPrefer;
        String curdte;


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date; the month value is zero-based, as DatePickerDialog
            // expects.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog that reports to the hosting activity
            DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                    (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);

            // Date bounds need API 11 or later; on older devices the picker has no limits at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The invoice window bounds an invoice date only; a date of birth lies further back.
                if (!(getActivity() instanceof LoginActivity)) try {

                    // Applies to hosts other than LoginActivity. The earliest selectable date is
                    // the later of two dates: the accept date in Share.acceptint, and today minus
                    // (Share.Lastin - 1) days.
                    SimpleDateFormat inv_df = new SimpleDateFormat("dd-MM-yyyy");
                    // A parse failure or other exception is swallowed, so the picker gets no
                    // minimum date, and curdte stays null.
                    Date currentDate = inv_df.parse(Share.acceptint);
                    curdte = String.valueOf(currentDate);
                    Calendar currentDateBefore = Calendar.getInstance();
                    // Lastin counts days including today. With Lastin of 7 this goes back 6 days.
                    currentDateBefore.add(Calendar.DATE, (Share.Lastin - 1) * -1);
                    // With Lastin of 7 and an accept date 10 days ago, the minimum is 6 days ago;
                    // with an accept date 3 days ago, the minimum is that accept date.
                    if (currentDate.before(currentDateBefore.getTime())) {
                        dpd.getDatePicker().setMinDate(currentDateBefore.getTimeInMillis());
                    } else {
                        dpd.getDatePicker().setMinDate(currentDate.getTime());
                    }
                } catch (Exception e) {

                }
                // Applied to every host on API 11 and later, so future dates can never be picked;
                // for a date of birth, onDateSet also enforces the 18-year limit.
                dpd.getDatePicker().setMaxDate(System.currentTimeMillis());

            }
            return dpd;
        }

        /**
         * Returns the string form of the parsed accept date, not the date the user picked; it is
         * null until a window has been applied.
         */
        public String getSelectedDate() {
            return curdte;
        }

    }
}
