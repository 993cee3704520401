/*
 * Tests the notification database on Robolectric's simulated Android: filtering by group, deletion
 * that also removes the media row and thumbnail file, and relative time labels. Timestamps are
 * written in the stored format and computed from the current clock, so labels such as Today and
 * Yesterday stay right whenever the tests run. The filter test changes static fields in Props and
 * TrackUI, and reset puts them back after each test so later tests start with a blank group and no
 * new messages.
 */
package com.zalvaria.wnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.Props;
import com.zalvaria.wnotify.util.TrackUI;
import com.zalvaria.wnotify.util.mNotify;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * The timestamp format the handler stores and timeFrmt parses back into labels.
     */
    private final SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @After
    public void reset() {
        // Static fields outlive the test instance, so they are restored here.
        Props.selectedGroup = " ";
        TrackUI.numMessages = 0;
    }

    private String daysAgo(int days) {
        // The long literal keeps the multiplication in long arithmetic; ten days gives 864,000,000
        // ms.
        return stored.format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void theGroupFilterShowsAllAndTheChosenGroupWithTheNewestMarkedNew() {
        db.addMsg("R1", "HQ", "to all", daysAgo(0), daysAgo(0), "1", "ALL");
        db.addMsg("R2", "HQ", "to sales", daysAgo(0), daysAgo(0), "1", "Sales");
        db.addMsg("R3", "HQ", "to service", daysAgo(0), daysAgo(0), "1", "Service");
        mNotify notify = new mNotify(app);
        // With the blank group selected, only the ALL message of the three inserted is returned.
        assertEquals(" ", notify.getGroup(" "));
        assertEquals(1, db.getMessages().size());
        // Selecting Sales makes getMessages return the ALL row and the Sales row but not the
        // Service row.
        notify.getGroup("Sales");
        // The left flags checked below depend on this count: of the two rows, only the first is
        // expected to have left set.
        TrackUI.numMessages = 1;
        List<ChatMessage> msgs = db.getMessages();
        assertEquals(2, msgs.size());
        assertEquals("to all", msgs.get(0).getComment());
        assertTrue(msgs.get(0).left);
        assertEquals("to sales", msgs.get(1).getComment());
        assertFalse(msgs.get(1).left);
    }

    @Test
    public void deletingAMessageRemovesItsMediaRowAndThumbnail() throws Exception {
        File thumb = new File(app.getFilesDir(), "R9");
        assertTrue(thumb.createNewFile());
        db.addMsg("R9", "HQ", "[]", daysAgo(0), daysAgo(0), "12", "ALL");
        // Type 12 is a media message; its media row points at the thumbnail created above and has
        // download flag N.
        db.addMedia("R9", "http://files.example/files/catalogue.txt", "", "Document", thumb.getPath(), "N", "1 KB", "", null);
        assertEquals("N", db.getMediaMessage("R9").getIsdownloaded());
        // delMsg must remove the message row, the media row and the thumbnail file;
        // getMediaMessage still returns an object afterwards, with an empty download flag.
        assertTrue(db.delMsg("R9"));
        assertFalse(db.isRefNoExists("R9"));
        assertEquals("", db.getMediaMessage("R9").getIsdownloaded());
        assertFalse(thumb.exists());
    }

    @Test
    public void timesAreLabelledRelativeToToday() {
        // Today and Yesterday keep the time after the prefix; two days back shows weekday and
        // time, ten days back only the date.
        assertTrue(db.timeFrmt(daysAgo(0)).startsWith("Today, "));
        assertTrue(db.timeFrmt(daysAgo(1)).startsWith("Yesterday, "));
        Date twoDays = new Date(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(new SimpleDateFormat("EEE, h:mm a").format(twoDays), db.timeFrmt(stored.format(twoDays)));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date(System.currentTimeMillis() - 10 * 86400000L)),
                db.timeFrmt(daysAgo(10)));
        // A string not in the stored format yields an empty label.
        assertEquals("", db.timeFrmt("18/12/2026"));
    }
}
