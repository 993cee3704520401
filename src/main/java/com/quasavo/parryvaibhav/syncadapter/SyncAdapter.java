package com.quasavo.parryvaibhav.syncadapter;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.zalvaria.wnotify.service.PushMnotifyService;

/**
 * Each sync starts PushMnotifyService again when it is not running.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushMnotifyService.class.getName().equals(service.service.getClassName())
                    && service.process.equals(context.getPackageName()))
                return;
        }
        context.startService(new Intent(context, PushMnotifyService.class));
    }
}
