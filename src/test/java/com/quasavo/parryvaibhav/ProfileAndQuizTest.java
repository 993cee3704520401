/*
 * Covers profile editing and the questionnaire. loadProfile builds EditProfile and waits until the
 * member name has arrived from the server, which every profile assertion depends on. The
 * questionnaire tests wait for the question views to be built and tick radio buttons by position.
 * They then read the score dialog, the toast, the button state or the server log that
 * AppTestSupport collects. A uid that must not collide with earlier runs carries the current time.
 */
package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.prefs;
import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quasavo.parryvaibhav.util.Props;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndQuizTest {

    private EditProfile loadProfile() throws Exception {
        final EditProfile p = Robolectric.buildActivity(EditProfile.class).setup().get();
        waitFor(() -> ((TextView) p.findViewById(R.id.userid)).getText().toString().equals("Ravi Kumar"));
        return p;
    }

    @Test
    public void theProfileLoadsRefusesABadEmailAndUpdates() throws Exception {
        AppTestSupport.device("356938035643333");
        AppTestSupport.registered(AppTestSupport.MEMBER, "PV1001", "N");
        final EditProfile p = loadProfile();
        assertEquals("PV1001", ((TextView) p.findViewById(R.id.Dcode)).getText().toString());
        ((EditText) p.findViewById(R.id.email)).setText("not-an-email");
        p.findViewById(R.id.login_button).performClick();
        // A malformed email stops the update at this toast. The confirmation dialog appears only
        // once the email is valid.
        assertEquals("Email not valid !! ", ShadowToast.getTextOfLatestToast());

        // A time-stamped street shows that the reload displays the newly saved data and not a
        // leftover from an earlier run.
        String street = "Street " + System.currentTimeMillis();
        ((EditText) p.findViewById(R.id.email)).setText("ravi.kumar@example.com");
        ((EditText) p.findViewById(R.id.street)).setText(street);
        p.findViewById(R.id.login_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Updated Sucessfully".equals(ShadowToast.getTextOfLatestToast()));
        // After updating, the screen starts EditProfile again. The test builds a second instance
        // to read the reloaded values.
        Intent reload = shadowOf(p).getNextStartedActivity();
        assertEquals(EditProfile.class.getName(), reload.getComponent().getClassName());
        EditProfile again = loadProfile();
        assertEquals(street, ((TextView) again.findViewById(R.id.street)).getText().toString());
        assertEquals("ravi.kumar@example.com", ((TextView) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void answersAreScoredAndSubmitted() throws Exception {
        String uid = "PV-QZ" + System.currentTimeMillis();
        AppTestSupport.registered(AppTestSupport.MEMBER, uid, "N");
        final Questionaire q = Robolectric.buildActivity(Questionaire.class).setup().get();
        final LinearLayout questions = (LinearLayout) q.findViewById(R.id.parentLayout);
        // Questions are reached by position: children 1 and 3 are the two RadioGroups, and the
        // code ticks option 0 of each.
        waitFor(() -> questions.getChildCount() == 4);
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(0)).setChecked(true);  // Tap: right
        ((RadioButton) ((RadioGroup) questions.getChildAt(3)).getChildAt(0)).setChecked(true);  // 10: wrong
        q.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.body) != null);
        Dialog score = ShadowDialog.getLatestDialog();
        // One right answer out of two gives the 1/2 score in the message. The log checks below
        // confirm that the uid and QZResult 1 were sent.
        assertEquals("Congratulation. Your score is 1/2. 100 points will be credited with your wallet.",
                ((TextView) score.findViewById(R.id.body)).getText().toString());
        assertTrue(AppTestSupport.serverLog().contains("\"uid\":\"" + uid + "\""));
        assertTrue(AppTestSupport.serverLog().contains("\"QZResult\":\"1\""));
    }

    @Test
    public void aQuestionLeftOpenOrAFailedSubmitCanBeSentAgain() throws Exception {
        AppTestSupport.registered(AppTestSupport.MEMBER, "PV-QZ-OPEN", "N");
        final Questionaire q = Robolectric.buildActivity(Questionaire.class).setup().get();
        final LinearLayout questions = (LinearLayout) q.findViewById(R.id.parentLayout);
        waitFor(() -> questions.getChildCount() == 4);
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(0)).setChecked(true);
        q.findViewById(R.id.button).performClick();
        // With only one of the two questions answered, the submit is refused and the button stays
        // enabled for another try.
        assertEquals("Answer all the questions!!", ShadowToast.getTextOfLatestToast());
        assertTrue(q.findViewById(R.id.button).isEnabled());
        // all answered, but the server cannot be reached
        ((RadioButton) ((RadioGroup) questions.getChildAt(3)).getChildAt(0)).setChecked(true);
        // The request is held by silentServer and then failed by failHeldRequests. After that, the
        // failure toast shows and the button is enabled again, so the answers can be resent.
        ServerSocket silent = AppTestSupport.silentServer();
        q.findViewById(R.id.button).performClick();
        AppTestSupport.failHeldRequests(silent);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to submit"));
        assertTrue(q.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void theThirdSkipSubmitsNotInterested() throws Exception {
        final String uid = "PV-SKIP" + System.currentTimeMillis();
        AppTestSupport.registered(AppTestSupport.MEMBER, uid, "N");
        // Three visits in a row each press skip. The first two only finish the screen and send
        // nothing for this uid. The third submits Not Interested and resets the skip count
        // preference to 0.
        for (int skip = 1; skip <= 3; skip++) {
            final Questionaire q = Robolectric.buildActivity(Questionaire.class).setup().get();
            q.findViewById(R.id.skip).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (skip < 3) {
                assertTrue(q.isFinishing());
                // The absence check looks for the uid followed directly by a QuizID field, which
                // is how a quiz submission body appears in the log.
                assertTrue(!AppTestSupport.serverLog().contains(uid + "\",\"QuizID"));
            } else {
                // The third skip finishes only after its submit completes, so the finish is
                // awaited rather than asserted at once.
                waitFor(q::isFinishing);
            }
        }
        assertEquals("0", prefs().getString(Props.skcount, ""));
        String log = AppTestSupport.serverLog();
        assertTrue(log, log.contains("\"uid\":\"" + uid + "\"") && log.contains("Not Interested"));
    }
}
