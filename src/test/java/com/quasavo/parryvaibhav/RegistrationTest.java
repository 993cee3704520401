/*
 * Walks the member registration path. LoginActivity looks the number up when the field loses
 * focus. Login1 takes five answers and the terms box, an OTP dialog follows, and a correct OTP
 * stores the member's settings. setUp gives every test the same device. enterNumber, quiz and
 * verify build on one another, so each test starts at the step it needs. The login form's field
 * checks and its date of birth picker are tested on their own, with no lookup started.
 */
package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.prefs;
import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quasavo.parryvaibhav.util.Props;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        AppTestSupport.device("356938035640001");
    }

    /** Types the number and leaves the field, as the user does; the member lookup then runs. */
    private LoginActivity enterNumber(String mobile) {
        // Calling the focus listener with false reproduces leaving the field, which starts the
        // lookup.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText number = (EditText) login.findViewById(R.id.userid);
        number.setText(mobile);
        number.getOnFocusChangeListener().onFocusChange(number, false);
        return login;
    }

    private Login1 quiz() throws Exception {
        final LoginActivity login = enterNumber(AppTestSupport.MEMBER);
        // The lookup fills the name and the dealer from the server before the login button is
        // pressed.
        waitFor(() -> ((TextView) login.findViewById(R.id.name)).getText().toString().equals("Ravi Kumar"));
        assertEquals("Sri Traders", ((TextView) login.findViewById(R.id.dealernme)).getText().toString());
        login.findViewById(R.id.login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Login1.class.getName(), next.getComponent().getClassName());
        Login1 quiz = Robolectric.buildActivity(Login1.class, next).setup().get();
        // Answers all five questions and ticks the terms box before submitting. The wait then
        // holds until the OTP AlertDialog is showing.
        for (int id : new int[]{R.id.q1a, R.id.q2b, R.id.q3c, R.id.q4d, R.id.q5a}) {
            ((RadioButton) quiz.findViewById(id)).setChecked(true);
        }
        ((android.widget.CheckBox) quiz.findViewById(R.id.chkTC)).setChecked(true);
        quiz.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return quiz;
    }

    private void verify(String otp) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.otp)).setText(otp);
        // The positive button submits the typed OTP. Idling the looper runs what that click
        // posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void memberRegistersWithTheOtpAndReachesInvoiceEntry() throws Exception {
        final Login1 quiz = quiz();
        // The OTP is read back from preferences and must be exactly four digits.
        String otp = prefs().getString(Props.OTP, "").trim();
        assertTrue(otp, otp.matches("\\d{4}"));
        verify(otp);
        // Registration either starts a next screen or finishes Login1, and either one ends the
        // wait.
        waitFor(() -> shadowOf(quiz).getNextStartedActivity() != null || quiz.isFinishing());
        assertEquals("PV1001", prefs().getString(Props.UID, ""));
        assertEquals(AppTestSupport.MEMBER, prefs().getString(Props.MOBILENO, ""));
        // The stored pattern accepts two capitals followed by 3 to 8 digits. AB1234 matches it and
        // bad-1 does not.
        assertEquals("^[A-Z]{2}[0-9]{3,8}$", prefs().getString(Props.INVNO_REGEX, ""));
        assertTrue(quiz.isFinishing());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // then it registers with mNotify in the background
        waitFor(() -> prefs().contains(Props.MNOTIFY));
        assertEquals("Y", prefs().getString(Props.MNOTIFY, ""));
    }

    @Test
    public void aWrongOtpIsRefused() throws Exception {
        Login1 quiz = quiz();
        // 0000 is refused: a toast is shown, no activity is started and no UID is stored.
        verify("0000");
        assertEquals("OTP seems to be wrong.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(quiz).getNextStartedActivity());
        assertTrue(!prefs().contains(Props.UID));
    }

    @Test
    public void aResendWithNothingToResendFails() throws Exception {
        // Only SMOB is set and no OTP step has run before the resend. The resend must fail while
        // the resend control stays visible and clickable for another attempt.
        prefs().edit().putString(Props.SMOB, "9445566778").commit();
        Login1 quiz = Robolectric.buildActivity(Login1.class).setup().get();
        quiz.findViewById(R.id.resendotp).performClick();
        waitFor(() -> "Fail to resend OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.resendotp).getVisibility());
        assertTrue(quiz.findViewById(R.id.resendotp).isClickable());
    }

    @Test
    public void anUnknownNumberIsToldItIsNotRegistered() throws Exception {
        final LoginActivity login = enterNumber("9123456789");
        waitFor(() -> "You are not a registered user".equals(ShadowToast.getTextOfLatestToast()));
        // An unregistered number closes the login screen after the toast.
        assertTrue(login.isFinishing());
    }

    @Test
    public void theFormChecksItsFieldsAndAnAdultDateOfBirth() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Checks run in order, name first. With a name present, the five-digit 98765 gets the
        // mobile message.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Name field is empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.name)).setText("Ravi Kumar");
        ((EditText) login.findViewById(R.id.userid)).setText("98765");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Enter Valid Mobile Number.", ShadowToast.getTextOfLatestToast());
        Calendar teen = Calendar.getInstance();
        // A date 17 years back is under 18, so it is refused and the field stays empty. 15 June
        // 1985 is accepted and shown as dd-MM-yyyy.
        teen.add(Calendar.YEAR, -17);
        login.onDateSet(null, teen.get(Calendar.YEAR), teen.get(Calendar.MONTH), teen.get(Calendar.DAY_OF_MONTH));
        assertEquals("Enter valid DOB, must be 18+", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) login.findViewById(R.id.dob)).getText().toString());
        login.onDateSet(null, 1985, Calendar.JUNE, 15);
        assertEquals("15-06-1985", ((TextView) login.findViewById(R.id.dob)).getText().toString());
        // the invoice window that invoice entry set does not bound the date of birth
        Share.acceptint = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Share.Lastin = 30;
        login.findViewById(R.id.dob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar adult = Calendar.getInstance();
        adult.add(Calendar.YEAR, -18);
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate() < adult.getTimeInMillis());
    }
}
