/*
 * Drives NotificationActivity and its ChatListFragment with the push service connected, pushing
 * messages through the test server and checking rows, the notification manager, the clipboard,
 * dialogs and what the server receives. openList registers a device, switches the notification
 * setting to Y, connects the service and only then builds the activity, returning the device id
 * that pushes target. Rows are read after a manual measure and layout of the list, and row actions
 * go through the fragment's private action mode, reached by reflection. tearDown pauses, stops and
 * destroys the activity before stopping the service, then resets TrackUI's static state.
 */
package com.zalvaria.wnotify;

import static com.quasavo.parryvaibhav.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasavo.parryvaibhav.AppTestSupport;
import com.quasavo.parryvaibhav.NotificationActivity;
import com.quasavo.parryvaibhav.R;
import com.quasavo.parryvaibhav.util.Props;
import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.TrackUI;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import com.zalvaria.wnotify.service.PushMnotifyService;
import org.robolectric.shadows.ShadowDialog;

/** The notification screen with the push service connected: live rows and the long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PushMnotifyService> service;
    private ActivityController<NotificationActivity> controller;
    private NotificationActivity screen;
    private ChatListFragment list;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        NotifyTestSupport.stop(service);
        TrackUI.activityPaused();
        TrackUI.numMessages = 0;
        TrackUI.inbox.clear();
    }

    private String openList(String serial) throws Exception {
        String devId = NotifyTestSupport.registeredDevice(serial);
        // The setting must be Y before the activity is built.
        AppTestSupport.prefs().edit().putString(Props.MNOTIFY, "Y").commit();
        service = NotifyTestSupport.connectedService();
        controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        screen = controller.get();
        list = (ChatListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.chatlist);
        return devId;
    }

    private ListView rows() {
        return list.getListView();
    }

    private View row(int position) {
        ListView lv = rows();
        // The list has no window, so it is measured and laid out by hand at 480 by 4000 pixels to
        // create child views; the child index is the position minus the first visible position.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks an action of the selection bar. */
    private void action(int position, String title) throws Exception {
        // Calls the long-click listener directly with the laid-out row, which starts the
        // fragment's action mode.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), row(position), position, position);
        // mActionMode is private, so the selection bar is reached by reflection and its item is
        // matched by title.
        Field f = ChatListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(list);
        for (int i = 0; i < mode.getMenu().size(); i++) {
            if (mode.getMenu().getItem(i).getTitle().toString().equals(title)) {
                mode.getMenu().performIdentifierAction(mode.getMenu().getItem(i).getItemId(), 0);
            }
        }
        // Runs work the action posted to the main looper, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receive(String devId, JSONObject msg) throws Exception {
        // Counts rows before the push, so the wait ends once exactly one more row appears.
        final int before = rows().getAdapter().getCount();
        assertEquals("sent", NotifyTestSupport.push(devId, msg));
        waitFor(() -> rows().getAdapter().getCount() == before + 1);
    }

    @Test
    public void aVisibleListShowsANewTextAndCopiesAndDeletesIt() throws Exception {
        String devId = openList("490154203238001");
        controller.pause();
        // While paused, the screen holds no bound service connection; resuming binds again before
        // the push.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.resume();
        receive(devId, NotifyTestSupport.text("L-1", "Stock arrives <b>Monday</b>"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the list visible, an incoming message posts no system notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("Stock arrives Monday", ((android.widget.TextView) row(0).findViewById(R.id.mnotify_comment)).getText().toString());

        action(0, "Copy");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the stored text, markup included, on the clipboard, while the row shows it
        // rendered.
        assertEquals("Stock arrives <b>Monday</b>", clip.getPrimaryClip().getItemAt(0).getText().toString());

        action(0, "Delete");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final DatabaseHandler db = new DatabaseHandler(app);
        // Confirming the dialog deletes the message from the database, and the adapter then holds
        // no rows.
        waitFor(() -> !db.isRefNoExists("L-1"));
        assertEquals(0, rows().getAdapter().getCount());
    }

    @Test
    public void aReplyReachesAdminAsAPullAndIsStoredAsTheUsersOwn() throws Exception {
        String devId = openList("490154203238002");
        receive(devId, NotifyTestSupport.text("L-2", "Reply YES to confirm"));
        action(0, "Reply");
        // recreate rebuilds the activity and its fragments, so the screen and list are fetched
        // again and the Reply dialog is found by its tag.
        controller.recreate(); // the screen turns: the reply keeps its recipient
        screen = controller.get();
        list = (ChatListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.chatlist);
        final DialogFragment compose = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Reply");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) compose.getView().findViewById(456)).setText("YES");
        waitFor(() -> compose.getView() != null);
        Button send = null;
        // The dialog's buttons sit in the second child of its root's first child; Send is picked
        // by its label.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) compose.getView()).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals("Send")) send = (Button) buttons.getChildAt(i);
        }
        send.performClick();
        // The PULL carries the original message's reference, L-2, together with the reply text,
        // sender and number.
        JSONObject pull = NotifyTestSupport.received("PULL", "L-2");
        assertEquals("YES", pull.getString("Message"));
        assertEquals("VAIBHAV", pull.getString("SenderId"));
        assertEquals("919876543210", pull.getString("MobileNo"));
        // The reply is stored as the user's own message of type 0, while the list still shows a
        // single row.
        waitFor(() -> rows().getAdapter().getCount() == 1 && new DatabaseHandler(app).getMessages("r").size() == 1);
        assertEquals("0", ((ChatMessage) new DatabaseHandler(app).getMessages("r").get(0)).getMsgType());

        action(0, "Forward");
        // Forward starts an activity with ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aMediaMessageFetchesItsThumbnailAndItsRowDownloadsAndOpensTheFile() throws Exception {
        String devId = openList("490154203238003");
        JSONArray media = new JSONArray().put(new JSONObject().put("WebUrl", "http://files.example/files/catalogue.txt")
                .put("FileType", "Document").put("TwebUrl", "http://files.example/files/thumb.png")
                .put("FileSize", "1 KB").put("Caption", "New catalogue"));
        // MsgType 12 marks the JSON array as media; the thumbnail file named in the media row must
        // then appear on disk.
        receive(devId, NotifyTestSupport.text("L-3", media.toString()).put("MsgType", "12"));
        final DatabaseHandler db = new DatabaseHandler(app);
        waitFor(() -> new File(db.getMediaMessage("L-3").getThumbnail()).isFile());

        // The first click downloads the file; the media row turns to Y and the local file starts
        // with Product catalogue.
        rows().performItemClick(row(0), 0, 0);
        waitFor(() -> db.getMediaMessage("L-3").getIsdownloaded().equals("Y"));
        File file = new File(db.getMediaMessage("L-3").getLocUrl());
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith("Product catalogue"));

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.fromFile(file), android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers a viewer for the file's text MIME type, so the second click can resolve an
        // activity to open it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        // Once the file is downloaded, a click opens it with ACTION_VIEW on its local path.
        rows().performItemClick(row(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(file.getPath(), opened.getData().getPath());
    }
}
