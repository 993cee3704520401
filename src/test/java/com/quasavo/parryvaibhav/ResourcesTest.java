/*
 * Checks the download lists, the points and redeem screens, and the HTTP helper against the
 * server. setUp registers member PV1001 on a fixed device before each test. list() finds the
 * ListFragment in R.id.fragment1 and waits until its adapter has entries. A download is followed
 * from the row's view_pdf button to the ACTION_VIEW intent the application starts, and then to the
 * acknowledgement in the server log.
 */
package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.parryvaibhav.util.HitUrl;
import com.quasavo.parryvaibhav.util.Props;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Before
    public void setUp() {
        AppTestSupport.device("356938035642222");
        AppTestSupport.registered(AppTestSupport.MEMBER, "PV1001", "N");
    }

    private ListView list(AppCompatActivity a) throws Exception {
        final ListView list = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getListView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void eachListShowsItsEntriesFromTheServer() throws Exception {
        // The three arrays run parallel to screens: index i gives that screen's header and the
        // description of its only row.
        Class<?>[] screens = {MrpActivity.class, Activity_tc.class, CatalogueActivity.class, OfferActivity.class};
        String[] headings = {"MRP List", "Vaibhav Terms & Conditions", "Catalog List", "Offers List"};
        String[] entries = {"MRP Price List", "Vaibhav Terms and Conditions", "Product Catalogue", "Festival Offers"};
        for (int i = 0; i < screens.length; i++) {
            AppCompatActivity a = (AppCompatActivity) Robolectric.buildActivity(screens[i].asSubclass(AppCompatActivity.class)).setup().get();
            assertEquals(headings[i], ((TextView) a.findViewById(R.id.header)).getText().toString());
            ListView list = list(a);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(entries[i], ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
    }

    @Test
    public void aDownloadIsOpenedAndAcknowledged() throws Exception {
        final MrpActivity a = Robolectric.buildActivity(MrpActivity.class).setup().get();
        ListView list = list(a);
        // The first tap downloads the file. The view intent is started on the application rather
        // than on the activity, so the wait watches the application's shadow.
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_pdf).performClick();
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File file = new File(open.getData().getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith("MRP price list"));
        // Once the file is opened, the download is reported with its link, which then shows in the
        // server log.
        waitFor(() -> AppTestSupport.serverLog().contains("link=http://files.example/files/mrp-list.txt"));
        // the file is there now: a tap opens it with its type, so a viewer can take it
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_pdf).performClick();
        // The second tap finds the file already saved and opens it with a MIME type, text/plain
        // for this .txt file.
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());
        // an empty download fails and leaves no file behind, so the next tap fetches it again
        ResourceArrayAdapter adapter = (ResourceArrayAdapter) list.getAdapter();
        // An element pointing at an empty file is added at position 1. Its download must fail and
        // leave no empty.txt in the data folder.
        adapter.add(new ResourceElement("9", "0 KB", "Empty", "http://files.example/files/empty.txt"));
        adapter.getView(1, null, list).findViewById(R.id.view_pdf).performClick();
        waitFor(() -> "Download Failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(adapter.getDataFolder(app), "empty.txt").exists());
    }

    @Test
    public void aScreenLeftWhileLoadingClosesItsDialog() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Activity_tc.class, EditProfile.class)) {
            // For each screen, the held request keeps loading pending, so the progress dialog
            // stays up. Destroying the activity must dismiss it. The finally block releases the
            // held request even when an assertion fails.
            ServerSocket silent = AppTestSupport.silentServer();
            try {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
                waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                c.pause().stop().destroy();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            } finally {
                AppTestSupport.failHeldRequests(silent);
            }
        }
    }

    @Test
    public void aBadAddressIsAnsweredNotThrown() {
        // An address that cannot be parsed gives a reply starting with Try again instead of
        // throwing an exception.
        assertTrue(HitUrl.getInstance().getStringFromUrl("no address", "").startsWith("Try again"));
    }

    @Test
    public void pointsShowsTheUsersRewardPoints() throws Exception {
        final Points p = Robolectric.buildActivity(Points.class).setup().get();
        // The body text is awaited until the points arrive from the server. The homemrp button
        // then opens MrpActivity.
        waitFor(() -> ((TextView) p.findViewById(R.id.body)).getText().toString().equals("Reward Points: 1200"));
        p.findViewById(R.id.homemrp).performClick();
        assertEquals(MrpActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void redeemAsksForItsLinkAndShowsThePortal() throws Exception {
        Redeem r = Robolectric.buildActivity(Redeem.class).setup().get();
        final WebView web = (WebView) r.findViewById(R.id.help_webview);
        // Redeem first asks the server for its link, which shows as category=redeem in the log,
        // and then loads the returned URL into its WebView.
        waitFor(() -> "https://www.rewards-portal.example/redeem".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(AppTestSupport.serverLog().contains("category=redeem"));
    }

    @Test
    public void withNoStoredNumberRedeemAsksByTheDeviceId() throws Exception {
        AppTestSupport.device("356938035649019");
        // With MOBILENO removed, the logged mobileno is built around the device id passed above
        // instead of a stored number.
        AppTestSupport.prefs().edit().remove(Props.MOBILENO).commit();
        Robolectric.buildActivity(Redeem.class).setup();
        waitFor(() -> AppTestSupport.serverLog().contains("mobileno=a1b2c3d4_356938035649019_"));
    }
}
