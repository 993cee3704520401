/*
 * Robolectric tests for three app-level paths: the update screen's button opening a store page,
 * sync-account setup followed by a system-style sync run that must start the push service, and a
 * package-added broadcast that sends an acknowledgement to the test server. Each test runs real
 * components in the simulated Android runtime and checks only what they leave behind: the next
 * started activity or service, the account manager's contents, or lines in the server log read
 * through AppTestSupport. The sync test depends on its order: create the account, build and bind
 * the service, clear earlier started services, then call startSync and wait for onFinished.
 */
package com.quasavo.parryvaibhav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.quasavo.parryvaibhav.receivers.InstallerReceiver;
import com.quasavo.parryvaibhav.syncadapter.SyncService;
import com.quasavo.parryvaibhav.syncadapter.accounts.GenericAccountService;
import com.zalvaria.wnotify.service.PushMnotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndSyncTest {

    @Test
    public void theUpdateScreenOpensTheStorePage() {
        // setup() runs create, start and resume, so the layout with the button exists before it is
        // looked up.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        update.findViewById(R.id.button).performClick();
        // The shadow records the intent instead of launching anything, and getNextStartedActivity
        // hands it back for checking.
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quasavo.parryvaibhav", store.getDataString());
    }

    @Test
    public void theSyncAccountIsAddedOnceAndItsSyncStartsThePushService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the account twice checks that repeated calls do not add a second account;
        // exactly one of this type is expected below.
        SyncUtils.CreateSyncAccount(app);
        SyncUtils.CreateSyncAccount(app);
        AccountManager accounts = AccountManager.get(app);
        assertEquals(1, accounts.getAccountsByType(GenericAccountService.ACCOUNT_TYPE).length);
        // Automatic sync must be on for this authority string, the same one passed to startSync
        // further down.
        assertTrue(ContentResolver.getSyncAutomatically(GenericAccountService.GetAccount(),
                "com.quasavo.parryreward.syncadapter"));
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        // Drops services started while the account was created or the service was built, so
        // getNextStartedService later returns the one the sync itself starts.
        shadowOf(app).clearStartedServices();
        // Binding with the framework's sync-adapter action and wrapping the binder in ISyncAdapter
        // lets the test call the adapter as the sync manager would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(sync.onBind(new Intent("android.content.SyncAdapter")));
        BlockingQueue<SyncResult> finished = new LinkedBlockingQueue<>();
        // Makes the binder call appear to come from the system uid, as a real sync request does.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // AbstractThreadedSyncAdapter runs the sync on its own thread, so the result is
                // passed back through a blocking queue.
                finished.add(result);
            }
        }, "com.quasavo.parryreward.syncadapter", GenericAccountService.GetAccount(), new Bundle());
        // Waits up to ten seconds; a null result means the sync never reported that it had
        // finished.
        SyncResult result = finished.poll(10, TimeUnit.SECONDS);
        // The result's text is the failure message, so its error counts show if the sync failed.
        assertFalse(result.toString(), result.hasError());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushMnotifyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void installingTheRewardAppSendsTheActivationAcknowledgement() throws Exception {
        Application app = AppTestSupport.device("356938035649999");
        AppTestSupport.registered("9876543210", "PV1001", "N");
        // A distinct device id marks this test's request so its lines can be picked out of the
        // shared server log.
        AppTestSupport.prefs().edit().putString(com.quasavo.parryvaibhav.util.Props.DEVICEID, "installer-ack-device").commit();
        // A package-added broadcast whose data names the reward app's package, the form the system
        // sends after an install.
        new InstallerReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.quasavo.parryreward")));
        AppTestSupport.waitFor(() -> AppTestSupport.serverLog().contains("installer-ack-device"));
        // Every log line with this device id must be a login request carrying updflag=Y and the
        // registered mobile number; the line itself becomes the failure message.
        for (String line : AppTestSupport.serverLog().split("\n")) {
            if (line.contains("installer-ack-device")) {
                assertTrue(line, line.startsWith("login ") && line.contains("updflag=Y") && line.contains("mobileno=9876543210"));
            }
        }
    }
}
