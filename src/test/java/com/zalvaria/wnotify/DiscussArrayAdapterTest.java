/*
 * Builds single rows through DiscussArrayAdapter and checks what each message type puts on screen:
 * HTML text, hex-encoded text, JSON tables, media with a download button, an unhandled type and
 * links. Every row comes from a fresh adapter holding one ChatMessage whose reference is REF- plus
 * the type, which lets the media case insert its media row under REF-12 before the row is drawn.
 */
package com.zalvaria.wnotify;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quasavo.parryvaibhav.R;
import com.zalvaria.wnotify.util.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each message type is drawn its own way in the notification list. */
@RunWith(RobolectricTestRunner.class)
public class DiscussArrayAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View row(String type, String message) {
        DiscussArrayAdapter adapter = new DiscussArrayAdapter(app, R.layout.mnotify_listitem_discuss);
        adapter.add(new ChatMessage(false, message, "VAIBHAV", "Today, 10:00 AM", "REF-" + type, type));
        // A null convertView makes the adapter inflate a new row; the FrameLayout only serves as
        // the parent for layout parameters.
        return adapter.getView(0, null, new FrameLayout(app));
    }

    private String comment(View row) {
        return ((TextView) row.findViewById(R.id.mnotify_comment)).getText().toString();
    }

    @Test
    public void textHexTableMediaAndUnknownTypes() {
        View text = row("1", "Hello <b>dealer</b>");
        // HTML tags are rendered rather than shown, so the text reads without the bold markup.
        assertEquals("Hello dealer", comment(text));
        assertEquals("VAIBHAV", ((TextView) text.findViewById(R.id.mnotify_senderId)).getText().toString());

        // Type 5 carries its text hex-encoded; the row must show the decoded text.
        assertEquals("Offer: 10% off", comment(row("5", "4f666665723a20313025206f6666")));

        // Type 11 is a JSON array of objects keyed by column number; each object becomes one
        // TableRow and the plain comment view is hidden.
        View table = row("11", "[{\"1\":\"Item\",\"2\":\"Qty\"},{\"1\":\"Tap\",\"2\":\"2\"}]");
        TableLayout tbl = (TableLayout) table.findViewById(R.id.mnotify_tblmsg);
        assertEquals(View.VISIBLE, tbl.getVisibility());
        assertEquals(View.GONE, table.findViewById(R.id.mnotify_comment).getVisibility());
        assertEquals(2, tbl.getChildCount());
        // Key 1 of the second object fills the first cell of the second table row.
        assertEquals("Tap", ((TextView) ((TableRow) tbl.getChildAt(1)).getChildAt(0)).getText().toString());

        // The media row must exist before the view is drawn, because the button's size label and
        // the caption come from it, not from the message JSON.
        new DatabaseHandler(app).addMedia("REF-12", "http://files.example/files/catalogue.txt", "", "Document", "",
                "N", "1 KB", "New catalogue", null);
        View media = row("12", "[{\"WebUrl\":\"http://files.example/files/catalogue.txt\",\"FileType\":\"Document\"}]");
        Button download = (Button) media.findViewById(R.id.mnotify_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("1 KB", download.getText().toString());
        assertEquals("New catalogue", ((TextView) media.findViewById(R.id.mnotify_captiontext)).getText().toString());

        // A type the adapter does not handle shows a fixed notice instead of the message.
        assertEquals("Format is not recognized.", comment(row("7", "whatever")));

        // The anchor's href must survive as a clickable URL span; only the first span is checked.
        TextView linked = (TextView) row("1", "See <a href=\"http://shop.example/offer\">the offer</a> at www.shop.example")
                .findViewById(R.id.mnotify_comment);
        assertEquals("http://shop.example/offer", linked.getUrls()[0].getURL());
    }
}
