/*
 * Uses each sync run only to check whether the push notification service is running and to start
 * it when it is not. The account, extras and provider passed in are ignored.
 */
package com.quasavo.parryvaibhav.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.mNotify;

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
        // startService is called only when mNotify reports the service stopped.
        if (!new mNotify(context).isMyServiceRunning()) {
            context.startService(new Intent(context, PushMnotifyService.class));
        }
    }
}
