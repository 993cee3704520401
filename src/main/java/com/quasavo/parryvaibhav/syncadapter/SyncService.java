/*
 * Hosts one SyncAdapter shared by the whole process and gives its binder to whoever binds. On
 * creation it also starts PushMnotifyService when it finds no running entry for that service in
 * this app's package process.
 */
package com.quasavo.parryvaibhav.syncadapter;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvaria.wnotify.service.PushMnotifyService;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    /**
     * Static, so it outlives a single Service instance and is created at most once per process.
     */
    private static SyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // Holding the lock makes the null check and the creation one step, so two onCreate calls
        // cannot build two adapters.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
        if(!isMyServiceRunning()) {
            Intent restart = new Intent(getApplicationContext(), PushMnotifyService.class);
            getApplicationContext().startService(restart);
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. A match needs both the class name and
        // a process name equal to the package name, so a copy running in a differently named
        // process is not counted.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushMnotifyService.class.getName().equals(service.service.getClassName()) && service.process.equals(getApplicationContext().getPackageName()))
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out the binder of the adapter made in onCreate.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
