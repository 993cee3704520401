package com.zalvaria.wnotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.quasavo.parryvaibhav.AppTestSupport;
import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.XMPPClient;
import com.zalvaria.wnotify.util.mNotify;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A registered device whose push service is connected to the XMPP server, and the admin side. */
public class NotifyTestSupport {
    public static final String MOBILE = "9876543210";

    /** Registers a device with its own id at the mNotify server; returns the DevID saved. */
    public static String registeredDevice(String deviceSerial) {
        Application app = AppTestSupport.device(deviceSerial);
        String result = new mNotify(app).registerUser(MOBILE, "Chennai", "Ravi Kumar", " ");
        if (!result.equals("Success")) throw new AssertionError(result);
        return app.getSharedPreferences("MeruAppPrefs", Context.MODE_PRIVATE).getString("deviceId", "");
    }

    /** Runs the push service as the system would once started, bindable by the screens, and waits for its login. */
    public static ServiceController<PushMnotifyService> connectedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PushMnotifyService> controller = Robolectric.buildService(PushMnotifyService.class).create().startCommand(0, 1);
        PushMnotifyService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushMnotifyService.class),
                service.onBind(new Intent(app, PushMnotifyService.class)));
        AppTestSupport.waitFor(() -> XMPPClient._xmppconnection != null && XMPPClient._xmppconnection.isAuthenticated());
        return controller;
    }

    /** Stops the service (its receiver leaves the process-wide LocalBroadcastManager) and the connection. */
    public static void stop(ServiceController<PushMnotifyService> service) {
        if (service != null) service.destroy();
        if (XMPPClient._xmppconnection != null) XMPPClient.LogOff(XMPPClient._xmppconnection);
        XMPPClient._xmppconnection = null;
    }

    public static String push(String devId, JSONObject message) throws Exception {
        return AppTestSupport.admin("push?to=" + java.net.URLEncoder.encode(devId, "UTF-8"), message.toString());
    }

    public static JSONObject text(String refNo, String message) throws Exception {
        return new JSONObject().put("SenderID", "VAIBHAV").put("Message", message)
                .put("MsgTime", "2026-12-18 10:00:00.000").put("RefNo", refNo);
    }

    /** The message of the given type and RefNo that admin received, waiting for it. */
    public static JSONObject received(final String type, final String refNo) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        AppTestSupport.waitFor(() -> {
            JSONArray all = new JSONArray(AppTestSupport.admin("received", null));
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = new JSONObject(all.getString(i));
                if (m.optString("Type").equals(type) && m.optString("RefNo").equals(refNo)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
