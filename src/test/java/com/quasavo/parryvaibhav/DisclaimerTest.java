/*
 * Drives the Disclaimer launch screen under Robolectric and checks where it sends each kind of
 * device: to invoice entry with settings stored, to login with settings cleared, or nowhere with
 * only a toast. launchCheck is the shared path. It sets the device by id, builds the activity, and
 * then polls until the screen has started another activity or shown a toast, because the status
 * check ends in background work. Each outcome is chosen only by the device id passed in. The tests
 * read the shared preferences back through prefs() to see what the check stored or removed.
 */
package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.prefs;
import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launch check activates a device with no stored number (updflag N) and acts on the Status. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    /**
     * Returns the intent the screen started, or null when it only toasted. The wait uses peek, so
     * the intent stays queued for the final getNextStartedActivity call.
     */
    private Intent launchCheck(String deviceId) throws Exception {
        AppTestSupport.device(deviceId);
        final Disclaimer d = Robolectric.buildActivity(Disclaimer.class).setup().get();
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void aRegisteredDeviceIsActivatedAndItsSettingsStored() throws Exception {
        Intent next = launchCheck("111111111111111");
        assertEquals(InvEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PV1002", prefs().getString(Props.UID, ""));
        assertEquals("30", prefs().getString(Props.INV_LAST_DAYS, ""));
    }

    @Test
    public void anExpiredDeviceClearsTheSettingsAndOpensLogin() throws Exception {
        // A UID is seeded first, so the assertFalse below shows that the expired path removes a
        // value that was really there.
        prefs().edit().putString(Props.UID, "old").commit();
        Intent next = launchCheck("333333333333333");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Your device is Expired.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(Props.UID));
    }

    @Test
    public void anyOtherStatusIsShown() throws Exception {
        Intent next = launchCheck("999999999999999");
        // A null intent means the screen stayed where it was and only toasted the status message.
        assertEquals(null, next);
        assertEquals("Device is not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingPermissionIsAskedForOnAScreenThatStays() {
        // Denying the camera permission before setup makes the screen ask for it. The dialog must
        // be showing and the activity must not be finishing.
        shadowOf(AppTestSupport.device("999999999999998")).denyPermissions(Manifest.permission.CAMERA);
        Disclaimer d = Robolectric.buildActivity(Disclaimer.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(d.isFinishing());
    }

    @Test
    public void aDeviceWithoutTelephonyIdKeepsOneId() {
        // With null passed as the device id, two getID calls on the same application must return
        // the same value, so the fallback id does not change between calls.
        android.app.Application app = AppTestSupport.device(null);
        assertEquals(DeviceID.getID(app), DeviceID.getID(app));
    }

    @Test
    public void aStoredNumberOpensInvoiceEntryAtOnce() throws Exception {
        // With a number already registered, even the short id 222 must lead straight to invoice
        // entry.
        AppTestSupport.registered(AppTestSupport.MEMBER, "PV1001", "N");
        assertEquals(InvEntryActivity.class.getName(), launchCheck("222").getComponent().getClassName());
    }
}
