/*
 * Tests the push-notification client against the test server: registering, deactivating and
 * activating a device, XMPP login, receiving pushed messages, sending messages to the admin, and
 * reacting to boot and connectivity intents. Most tests register a device through
 * NotifyTestSupport, connect the push service, push JSON messages to the device id, then read the
 * server log or the reports the server received. Service starts and stops are observed through
 * Robolectric's shadow application, and asynchronous work is awaited with waitFor and settle.
 * tearDown stops any service a test connected and resets TrackUI's static state, which would
 * otherwise carry into later tests.
 */
package com.zalvaria.wnotify;

import static com.quasavo.parryvaibhav.AppTestSupport.serverLog;
import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quasavo.parryvaibhav.AppTestSupport;
import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.TrackUI;
import com.zalvaria.wnotify.util.XMPPClient;
import com.zalvaria.wnotify.util.mNotify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MNotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stays null in tests that never connect the service.
     */
    private ServiceController<PushMnotifyService> service;

    @After
    public void tearDown() {
        NotifyTestSupport.stop(service);
        // TrackUI holds static activity state, a message count and an inbox, so each is reset.
        TrackUI.activityPaused();
        TrackUI.numMessages = 0;
        TrackUI.inbox.clear();
    }

    @Test
    public void registrationSavesTheCredentialsAndStartsThePushService() throws Exception {
        AppTestSupport.device("490154203237001");
        mNotify notify = new mNotify(app);
        // A number with a hyphen is rejected with a message instead of Success.
        assertEquals("Invalid mobile number", notify.registerUser("98765-43210"));
        assertEquals("Success", notify.registerUser(NotifyTestSupport.MOBILE, "Chennai", "Ravi Kumar", " "));
        // Registration stores the mobile number in the shared preferences in the form
        // 919876543210.
        assertEquals("919876543210", app.getSharedPreferences("MeruAppPrefs", 0).getString("mobileNo", ""));
        String devId = app.getSharedPreferences("MeruAppPrefs", 0).getString("deviceId", "");
        assertEquals(PushMnotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second, single-argument registration for the same number also succeeds; the log must
        // then show the device id and both the S and AR responses.
        assertEquals("Success", notify.registerUser(NotifyTestSupport.MOBILE));
        String log = serverLog();
        assertTrue(log, log.contains("DevID=" + devId) && log.contains("-> S\n") && log.contains("-> AR\n"));
    }

    @Test
    public void deactivationStopsPushesAndActivationResumesThem() throws Exception {
        String devId = NotifyTestSupport.registeredDevice("490154203237002");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushMnotifyService.class);
        running.process = app.getPackageName();
        // Makes the push service appear in the running-services list, so deactivation finds a
        // running service to stop.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        mNotify notify = new mNotify(app);
        assertTrue(notify.deActivatemNotify());
        // Idling the main looper runs work posted by deactivation before the stop is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushMnotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // While deactivated, the server answers a push with inactive instead of sent.
        assertEquals("inactive", NotifyTestSupport.push(devId, NotifyTestSupport.text("D1", "x")));
        assertTrue(notify.activatemNotify());
        shadowOf(Looper.getMainLooper()).idle();
        // Activation must not stop the service again.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("sent", NotifyTestSupport.push(devId, NotifyTestSupport.text("D2", "x")));
        // With a device id the server does not know, activation returns false.
        app.getSharedPreferences("MeruAppPrefs", 0).edit().putString("deviceId", "unknown-device").commit();
        assertTrue(!notify.activatemNotify());
    }

    @Test
    public void aDeviceWithoutTelephonyIdRegistersUnderOneId() {
        // Without a telephony id, registration must still produce a device id, and the same one on
        // a second registration.
        AppTestSupport.device(null);
        mNotify notify = new mNotify(app);
        assertEquals("Success", notify.registerUser(NotifyTestSupport.MOBILE, "Chennai", "Ravi Kumar", " "));
        String devId = app.getSharedPreferences("MeruAppPrefs", 0).getString("deviceId", "");
        assertEquals("Success", notify.registerUser(NotifyTestSupport.MOBILE, "Chennai", "Ravi Kumar", " "));
        assertEquals(devId, app.getSharedPreferences("MeruAppPrefs", 0).getString("deviceId", ""));
    }

    @Test
    public void aRefusedLoginLeavesNoConnectionOpen() {
        final List<Connection> made = new ArrayList<>();
        // Records each Smack connection created, so the one made for the refused login can be
        // checked after getConnection returns null.
        ConnectionCreationListener listener = made::add;
        Connection.addConnectionCreationListener(listener);
        try {
            assertNull(XMPPClient.getConnection("nobody-registered", "1234567890"));
        } finally {
            // Removed in finally so the static listener list does not keep this test's listener.
            Connection.removeConnectionCreationListener(listener);
        }
        // The connection opened for the refused login must have been disconnected.
        assertFalse(made.get(0).isConnected());
    }

    @Test
    public void aPushedTextIsStoredBroadcastNotifiedAndAcknowledgedOnce() throws Exception {
        String devId = NotifyTestSupport.registeredDevice("490154203237003");
        service = NotifyTestSupport.connectedService();
        final List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver list = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("msg"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(list, new IntentFilter("com.zalvaria.wnotify.notification"));
        final DatabaseHandler db = new DatabaseHandler(app);
        db.getWritableDatabase().close(); // created here, so the service's thread and this one don't both create it

        assertEquals("sent", NotifyTestSupport.push(devId, NotifyTestSupport.text("RN-3", "Hello <b>dealer</b>")));
        // Storing and broadcasting happen on the service's side, so the test waits for both the
        // row and exactly one local broadcast.
        waitFor(() -> db.isRefNoExists("RN-3") && broadcasts.size() == 1);
        assertTrue(broadcasts.get(0).contains("RN-3"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 100, and its channel must exist in the manager.
        waitFor(() -> shadowOf(nm).getNotification(100) != null);
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(100).getChannelId()));
        // The delivery report for RN-3 carries the user's number, the sender, DELIVRD with code
        // 0000, and the reference as SubmitID.
        JSONObject dlr = NotifyTestSupport.received("DLR", "RN-3");
        assertEquals("919876543210", dlr.getString("MobileNo"));
        assertEquals("VAIBHAV", dlr.getString("SenderId"));
        assertEquals("DELIVRD", dlr.getString("Status"));
        assertEquals("0000", dlr.getString("StatusCode"));
        assertEquals("RN-3", dlr.getString("SubmitID"));

        // RN-3 is pushed again with other text; waiting for RN-4 and then settling gives the
        // repeat time to be handled before counting.
        NotifyTestSupport.push(devId, NotifyTestSupport.text("RN-3", "Hello again"));
        NotifyTestSupport.push(devId, NotifyTestSupport.text("RN-4", "Next"));
        waitFor(() -> db.isRefNoExists("RN-4"));
        AppTestSupport.settle(300);
        // The repeated reference must add neither a row nor a broadcast: one RN-3 row and two
        // broadcasts in all.
        assertEquals(1, db.getMessages("ALL").stream().filter(m -> ((ChatMessage) m).refno.equals("RN-3")).count());
        assertEquals(2, broadcasts.size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(list);
    }

    @Test
    public void sendMessageReachesAdminAsAPull() throws Exception {
        NotifyTestSupport.registeredDevice("490154203237004");
        service = NotifyTestSupport.connectedService();
        assertEquals("Success", new mNotify(app).sendMessage("Please call me"));
        AppTestSupport.settle(200);
        // The message sent is stored locally and returned by getMessages with filter r; its
        // reference must match the one in the PULL the server received.
        List<?> mine = new DatabaseHandler(app).getMessages("r");
        assertEquals(1, mine.size());
        String refNo = ((ChatMessage) mine.get(0)).refno;
        JSONObject pull = NotifyTestSupport.received("PULL", refNo);
        assertEquals("Please call me", pull.getString("Message"));
        assertEquals("919876543210", pull.getString("MobileNo"));
    }

    @Test
    public void bootStartsTheServiceAndALostConnectionStopsIt() {
        mNotify notify = new mNotify(app);
        // A boot intent handed straight to registerReceivers must start the push service.
        notify.registerReceivers(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(PushMnotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Every network the connectivity manager reports is marked disconnected, so the
        // connectivity-change intent finds no connection and the service is stopped.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        notify.registerReceivers(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(PushMnotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
