package com.quasavo.parryvaibhav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quasavo.parryvaibhav.util.Props;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the tests: the device the app runs on, waiting for its background work, and
 * the admin side of the stub servers.
 */
public class AppTestSupport {
    public static final String MEMBER = "9876543210";
    private static final String STUB_PORT = System.getProperty("http.proxyPort");

    /** Grants what the app asks for at start and gives the phone a fixed device id. */
    public static Application device(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        return app;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores what a successful activation stores, for a member of the stub's data. */
    public static void registered(String mobile, String uid, String imgcheck) {
        prefs().edit().putString(Props.MOBILENO, mobile).putString(Props.SMOB, mobile).putString(Props.UID, uid)
                .putString(Props.CITY, "Chennai").putString(Props.NAME, "Ravi Kumar").putString(Props.DNAME, "Sri Traders")
                .putString(Props.DEVICEID, "dev_" + mobile).putString(Props.INV_LAST_DAYS, "30")
                .putString(Props.INV_ACCEPT_DATE, "01-01-2020").putString(Props.INV_IMG_CHECK, imgcheck)
                .putString(Props.INVNO_REGEX, "^[A-Z]{2}[0-9]{3,8}$").commit();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** Lets background work run for a while and idles the main looper. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the app's http requests to a port that takes them and never answers. */
    public static ServerSocket silentServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    /** Fails the requests the silent server holds, lets the app take the failure, then points it back at the stub server. */
    public static void failHeldRequests(ServerSocket silent) throws Exception {
        silent.close();
        settle(1000);
        System.setProperty("http.proxyPort", STUB_PORT);
    }

    /** Calls the stub servers' admin side (http://stub.example/admin/...), POSTing body when given. */
    public static String admin(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://stub.example/admin/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }

    /** The app server's requests so far, one a line: "operation {param=value, ...}". */
    public static String serverLog() throws Exception {
        org.json.JSONArray log = new org.json.JSONArray(admin("requests", null));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < log.length(); i++) sb.append(log.getString(i)).append('\n');
        return sb.toString();
    }
}
