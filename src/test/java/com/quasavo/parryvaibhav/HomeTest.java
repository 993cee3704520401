/*
 * Checks the MyIndex home screen: its tile grid, navigation from a tile, the startup redirects to
 * the update screen or the questionnaire, and the double back press that exits. It also checks the
 * Contact screen's address text. startHome waits on the startup background work by polling until
 * the home screen has started some activity.
 */
package com.quasavo.parryvaibhav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsSevenTilesAndATileOpensItsScreen() throws Exception {
        AppTestSupport.device("356938035643809");
        // The controller is kept so that c.get() returns the same activity when isFinishing is
        // read after the click.
        ActivityController<MyIndex> c = Robolectric.buildActivity(MyIndex.class).setup();
        GridView grid = (GridView) c.get().findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());
        // Position 4 is the Contact tile. Calling getView with a null convertView builds a fresh
        // view whose label can be read.
        assertEquals("Contact", ((TextView) grid.getAdapter().getView(4, null, grid)).getText().toString());
        // performItemClick with position and id 4 goes through the grid's item listener as a tap
        // would. Home then starts ContactActivity and finishes itself.
        grid.performItemClick(null, 4, 4);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void contactShowsTheAddress() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        String text = ((TextView) a.findViewById(R.id.address)).getText().toString();
        assertTrue(text, text.startsWith("Vaibhav Loyalty Programme"));
    }

    /**
     * Starts home, waits until it has launched something, and returns that intent for the redirect
     * tests to inspect.
     */
    private Intent startHome() throws Exception {
        AppTestSupport.device("356938035643809");
        final MyIndex home = Robolectric.buildActivity(MyIndex.class).setup().get();
        AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionOpensTheUpdateScreen() throws Exception {
        // The admin call with version=1.1 makes home see a newer version. The finally block
        // restores version=1.0, so the setting does not reach other tests even when the assertion
        // fails.
        AppTestSupport.admin("version?version=1.1", "");
        try {
            assertEquals(UpdateActivity.class.getName(), startHome().getComponent().getClassName());
        } finally {
            AppTestSupport.admin("version?version=1.0", "");
        }
    }

    @Test
    public void aRegisteredUserWithOpenQuestionsGetsTheQuestionnaire() throws Exception {
        // Registering PV-HOME with its questionnaire still open makes home redirect there instead
        // of staying.
        AppTestSupport.registered(AppTestSupport.MEMBER, "PV-HOME", "N");
        assertEquals(Questionaire.class.getName(), startHome().getComponent().getClassName());
    }

    @Test
    public void backTwiceExits() {
        MyIndex home = Robolectric.buildActivity(MyIndex.class).setup().get();
        // The first press only toasts and keeps the activity. The second press finishes it.
        home.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
