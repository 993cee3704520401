/*
 * Collects one invoice's number, date, totals, customer details and an optional bill photo, checks
 * them on the device, and uploads them on a background task. That task first asks the server
 * whether the invoice was sent before. onCreate loads the stored settings and wires the date
 * field, camera, submit and report buttons. The camera result fills imgPath, which submit and
 * ProcessUpload read. ProcessUpload copies every field value when it is built, and after a
 * successful upload it clears the form and the photo. bindBottomBar is shared with the other tab
 * screens.
 */
package com.quasavo.parryvaibhav;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Home screen of a registered user: enters one invoice with a photo of the bill, refuses one that
 * was uploaded before, and uploads it. The date picker allows the window the stored settings give.
 */
public class InvEntryActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private static final int REQUEST_PHOTO = 100;
    private SharedPreferences userPrefer;
    private EditText invoiceNo, amount, pwamount, custName, custMobile;
    private TextView date;
    private ImageView image;
    private File photo;
    private String imgPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventry);
        userPrefer = getSharedPreferences(Props.USERPREFERENCES, MODE_PRIVATE);
        // The date picker's minimum date reads these.
        Share.acceptint = userPrefer.getString(Props.INV_ACCEPT_DATE, "");
        // When INV_LAST_DAYS is missing or not a whole number, parseInt throws and Share.Lastin
        // keeps whatever value it already held.
        try {
            Share.Lastin = Integer.parseInt(userPrefer.getString(Props.INV_LAST_DAYS, "").trim());
        } catch (NumberFormatException e) {
        }
        invoiceNo = (EditText) findViewById(R.id.invoiceNo);
        date = (TextView) findViewById(R.id.date);
        amount = (EditText) findViewById(R.id.amount);
        pwamount = (EditText) findViewById(R.id.pwamount);
        custName = (EditText) findViewById(R.id.name);
        custMobile = (EditText) findViewById(R.id.phone);
        image = (ImageView) findViewById(R.id.imgview);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date field is not typed into: its text is set only by onDateSet and cleared
                // after a successful upload.
                new LoginActivity.DatePickerFragment().show(getSupportFragmentManager(), "fragment");
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.view_invoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), InvReportActivity.class));
            }
        });
        // Wires the six bottom tabs the same way Points does.
        bindBottomBar(this);
    }

    /**
     * Each tab of the bottom bar opens its screen and closes this one, as on the other tab screens.
     */
    static void bindBottomBar(final Activity activity) {
        // tabs[i] opens screens[i], so both arrays must keep the same length and order. The first
        // entry reopens this screen itself.
        int[] tabs = {R.id.homerel, R.id.homepoints, R.id.homemrp, R.id.profile, R.id.noti, R.id.tc};
        final Class<?>[] screens = {InvEntryActivity.class, Points.class, MrpActivity.class, EditProfile.class,
                NotificationActivity.class, Activity_tc.class};
        for (int i = 0; i < tabs.length; i++) {
            final Class<?> screen = screens[i];
            activity.findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity.getApplicationContext(), screen));
                    // Finishing the current screen means a tab switch replaces it instead of
                    // stacking screens on the back stack.
                    activity.finish();
                }
            });
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker and GregorianCalendar both count months from 0, so month passes straight
        // through. The text takes the day-month-year form with two-digit day and month, the same
        // text ProcessUpload later sends as invdate.
        date.setText(new SimpleDateFormat("dd-MM-yyyy").format(new GregorianCalendar(year, month, day).getTime()));
    }

    private void takePhoto() {
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // files folder is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        // The current time in milliseconds in the name gives each capture its own file, so a
        // retake does not overwrite the earlier one.
        photo = new File(dir, "bill_" + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full picture to this file; the data intent it returns is not
        // read.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        try {
            // When no camera app can start, the catch only shows a toast and imgPath stays as it
            // was.
            startActivityForResult(camera, REQUEST_PHOTO);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Camera is not available.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or a reported success with no file written, leaves imgPath
        // unchanged, so an earlier photo stays attached.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && photo != null && photo.exists()) {
            imgPath = photo.getAbsolutePath();
            image.setImageBitmap(BitmapFactory.decodeFile(imgPath));
        }
    }

    /**
     * Checks the fields in a fixed order and shows only the first failing message. The upload
     * starts only when every check passes and a network reports a connection.
     */
    private void submit() {
        String invno = invoiceNo.getText().toString().trim();
        String regex = userPrefer.getString(Props.INVNO_REGEX, "");
        String mobile = custMobile.getText().toString().trim();
        String message = null;
        if (invno.equals("")) {
            message = "Enter Invoice Number.";
        } else if (!regex.equals("") && !invno.matches(regex)) {
            message = "Invoice Number is not valid.";
        } else if (date.getText().toString().equals("")) {
            message = "Select Invoice Date.";
        } else if (amount.getText().toString().trim().equals("")) {
            message = "Enter Invoice Total.";
        } else if (pwamount.getText().toString().trim().equals("")) {
            message = "Enter Parryware Amount.";
        } else if (custName.getText().toString().trim().equals("")) {
            message = "Enter Customer Name.";
        } else if (mobile.length() != 10) {
            message = "Enter Valid Customer Mobile Number.";
        } else if (userPrefer.getString(Props.INV_IMG_CHECK, "N").equalsIgnoreCase("Y") && imgPath == null) {
            message = "Take a photo of the bill.";
        }
        if (message != null) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else if (isOnline(getApplicationContext())) {
            // Runs on the shared thread pool rather than the default serial executor, so it does
            // not queue behind the app's other AsyncTasks.
            new ProcessUpload(invno, mobile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True as soon as any network reports CONNECTED. No ConnectivityManager, or no network list,
     * gives false.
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
     * Field initialisers run before the constructor body, so the stored user details and every
     * form value are read on the UI thread when the task is built. doInBackground then reads no
     * view.
     */
    private class ProcessUpload extends AsyncTask<String, String, String> {
        /**
         * A local marker, told apart in onPostExecute with an exact equals. The server's success
         * reply is matched separately, as "true" in any case.
         */
        private static final String DUPLICATE = "duplicate";
        private final String invno, custmobile, invdate, total, parryAmount, custname, photoPath;
        private final String uid = userPrefer.getString(Props.UID, "");
        private final String dealer = userPrefer.getString(Props.DNAME, "");
        private final String city = userPrefer.getString(Props.CITY, "");
        private final String mobileno = userPrefer.getString(Props.MOBILENO, "");
        private final String deviceId = userPrefer.getString(Props.DEVICEID, "");
        private ProgressDialog vDialog;

        ProcessUpload(String invno, String custmobile) {
            this.invno = invno;
            this.custmobile = custmobile;
            invdate = date.getText().toString();
            total = amount.getText().toString().trim();
            parryAmount = pwamount.getText().toString().trim();
            custname = custName.getText().toString().trim();
            // Copied now, so later changes to imgPath do not affect this request.
            photoPath = imgPath;
        }

        @Override
        protected void onPreExecute() {
            vDialog = new ProgressDialog(InvEntryActivity.this);
            vDialog.setMessage("Uploading Invoice..");
            // The dialog is not cancelable, so the form cannot be submitted again while this
            // upload runs.
            vDialog.setCancelable(false);
            vDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // A reply of true, after trimming and in any case, makes the invoice count as already
            // uploaded, and nothing is sent.
            if (UserFunctions.checkDupInvoice(uid, custmobile, invno).trim().equalsIgnoreCase("true")) {
                return DUPLICATE;
            }
            // The two sendInvoice overloads differ only in the photo path: with it the bill image
            // goes along, and without it the same fields are sent alone.
            if (photoPath != null) {
                return UserFunctions.sendInvoice(uid, dealer, city, mobileno, invno, invdate, total, parryAmount,
                        deviceId, photoPath, custname, custmobile).trim();
            }
            return UserFunctions.sendInvoice(uid, dealer, city, mobileno, invno, invdate, total, parryAmount,
                    deviceId, custname, custmobile).trim();
        }

        @Override
        protected void onPostExecute(String result) {
            vDialog.dismiss();
            if (result.equals(DUPLICATE)) {
                Toast.makeText(getApplicationContext(), "This invoice is already uploaded.", Toast.LENGTH_LONG).show();
            } else if (result.equalsIgnoreCase("true")) {
                Toast.makeText(getApplicationContext(), "Invoice Uploaded Successfully.", Toast.LENGTH_LONG).show();
                for (TextView field : new TextView[]{invoiceNo, date, amount, pwamount, custName, custMobile}) {
                    field.setText("");
                }
                // Resetting imgPath and the preview makes the next invoice need its own photo when
                // the photo check is on.
                imgPath = null;
                image.setImageDrawable(null);
            } else {
                // Any other reply, including an empty one, is shown to the user as it came back.
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
