package com.quasavo.parryvaibhav;

import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_pdf).performClick();
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File file = new File(open.getData().getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith("MRP price list"));
        waitFor(() -> AppTestSupport.serverLog().contains("link=http://files.example/files/mrp-list.txt"));
    }

    @Test
    public void pointsShowsTheUsersRewardPoints() throws Exception {
        final Points p = Robolectric.buildActivity(Points.class).setup().get();
        waitFor(() -> ((TextView) p.findViewById(R.id.body)).getText().toString().equals("Reward Points: 1200"));
        p.findViewById(R.id.homemrp).performClick();
        assertEquals(MrpActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void redeemAsksForItsLinkAndShowsThePortal() throws Exception {
        Redeem r = Robolectric.buildActivity(Redeem.class).setup().get();
        assertEquals("https://www.rewards-portal.example/",
                shadowOf((WebView) r.findViewById(R.id.help_webview)).getLastLoadedUrl());
        waitFor(() -> AppTestSupport.serverLog().contains("category=redeem"));
    }
}
