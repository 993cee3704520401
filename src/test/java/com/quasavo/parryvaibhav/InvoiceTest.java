/*
 * Exercises invoice entry: field validation, the date picker window, the camera photo flow, upload
 * and duplicate refusal, and the report and viewer screens where the uploaded invoice appears.
 * entry() prepares a device and a registered member with a chosen photo rule (imgcheck Y or N) and
 * builds InvEntryActivity. fill() types a complete valid form. submit() clicks and drains the main
 * looper, so the toast from that click is the latest one. Tests change single fields or
 * preferences between submits to reach each rule in turn.
 */
package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    private InvEntryActivity entry(String uid, String imgcheck) {
        AppTestSupport.device("356938035641111");
        AppTestSupport.registered(AppTestSupport.MEMBER, uid, imgcheck);
        return Robolectric.buildActivity(InvEntryActivity.class).setup().get();
    }

    private void fill(InvEntryActivity a, String invno) {
        ((EditText) a.findViewById(R.id.invoiceNo)).setText(invno);
        // onDateSet is called directly, with month DECEMBER counted from zero, so the date field
        // is filled without opening the picker.
        a.onDateSet(null, 2026, Calendar.DECEMBER, 1);
        ((EditText) a.findViewById(R.id.amount)).setText("5000");
        ((EditText) a.findViewById(R.id.pwamount)).setText("3200");
        ((EditText) a.findViewById(R.id.name)).setText("சுரேஷ்");
        ((EditText) a.findViewById(R.id.phone)).setText("9988776655");
    }

    private String submit(InvEntryActivity a) {
        // Idling the main looper runs the posted work, so the toast read afterwards belongs to
        // this click.
        a.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void entryRefusesANumberAgainstTheRegexAndAMissingPhoto() {
        InvEntryActivity a = entry("PV-RULES", "Y");
        // The three submits show the order of the checks: number pattern, then mobile number, then
        // photo. Each check is reached only once the earlier ones pass.
        fill(a, "bad-1");
        assertEquals("Invoice Number is not valid.", submit(a));
        fill(a, "AB1234");
        ((EditText) a.findViewById(R.id.phone)).setText("99887");
        assertEquals("Enter Valid Customer Mobile Number.", submit(a));
        fill(a, "AB1234");
        // With imgcheck Y and no photo taken, an otherwise valid form is still refused.
        assertEquals("Take a photo of the bill.", submit(a));
    }

    @Test
    public void theDatePickerIsLimitedToTheStoredWindow() throws Exception {
        InvEntryActivity a = entry("PV-RULES", "N");
        a.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click opens a DatePickerDialog. Its DatePicker holds the allowed range as minimum
        // and maximum dates in milliseconds.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // accepted since 01-01-2020 and 30 days back: the 30 days win
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(picker.getDatePicker().getMinDate());
        Calendar expected = Calendar.getInstance();
        // The offset is -29 rather than -30 because the 30-day window counts today. If today is
        // day 100 of the year, the minimum is day 71.
        expected.add(Calendar.DATE, -29);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), min.get(Calendar.DAY_OF_YEAR));
        // The maximum date is no later than now, so no future invoice date can be picked.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // a later acceptance date wins over the 30 days
        String yesterday = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        AppTestSupport.prefs().edit().putString(com.quasavo.parryvaibhav.util.Props.INV_ACCEPT_DATE, yesterday).commit();
        // A fresh activity is built after the preference change, so its picker is created from the
        // new acceptance date.
        a = Robolectric.buildActivity(InvEntryActivity.class).setup().get();
        a.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Yesterday is later than 29 days back, so it becomes the minimum date.
        assertEquals(yesterday, new SimpleDateFormat("dd-MM-yyyy").format(new Date(picker.getDatePicker().getMinDate())));
    }

    @Test
    public void anInvoiceWithItsPhotoIsUploadedOnceAndListedInTheReport() throws Exception {
        // The time-stamped uid keeps this upload apart from invoices of earlier runs. The
        // duplicate check below relies on only the second AB2001 being refused.
        String uid = "PV-INV" + System.currentTimeMillis();
        final InvEntryActivity a = entry(uid, "Y");
        a.findViewById(R.id.button).performClick();
        // The capture intent's EXTRA_OUTPUT Uri names the file the app reads the photo from. The
        // test writes a PNG resource there itself and then delivers RESULT_OK.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        java.nio.file.Files.copy(getClass().getResourceAsStream("/com/zalvaria/wnotify/mnotify_da.png"), photo.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        fill(a, "AB2001");
        submit(a);
        waitFor(() -> "Invoice Uploaded Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload clears the invoice number field.
        assertEquals("", ((TextView) a.findViewById(R.id.invoiceNo)).getText().toString());
        // the same invoice again, now without the photo rule
        AppTestSupport.prefs().edit().putString(com.quasavo.parryvaibhav.util.Props.INV_IMG_CHECK, "N").commit();
        fill(a, "AB2001");
        submit(a);
        waitFor(() -> "This invoice is already uploaded.".equals(ShadowToast.getTextOfLatestToast()));

        // The view_invoice button starts the report screen. Its intent is passed to
        // InvReportActivity, so the report starts with the same extras.
        a.findViewById(R.id.view_invoice).performClick();
        Intent report = shadowOf(a).getNextStartedActivity();
        final InvReportActivity r = Robolectric.buildActivity(InvReportActivity.class, report).setup().get();
        // The report's submit button loads the list fragment. The wait needs exactly one row, the
        // invoice uploaded above.
        r.findViewById(R.id.submit_button).performClick();
        final ListView list = ((ReportListFragment) r.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bill No:AB2001", ((TextView) row.findViewById(R.id.invoiceNo)).getText().toString());
        assertEquals("சுரேஷ்", ((TextView) row.findViewById(R.id.dealer)).getText().toString());
        // Opening the row's invoice goes to PDFview with desc jpg. For an image, the viewer shows
        // the ImageView and hides the WebView.
        row.findViewById(R.id.view_invoice).performClick();
        Intent view = shadowOf(r).getNextStartedActivity();
        assertEquals(PDFview.class.getName(), view.getComponent().getClassName());
        assertEquals("jpg", view.getStringExtra("desc"));
        PDFview pdf = Robolectric.buildActivity(PDFview.class, view).setup().get();
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.imgview).getVisibility());
        assertEquals(View.GONE, pdf.findViewById(R.id.webView).getVisibility());
    }
}
