package com.quasavo.parryvaibhav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quasavo.parryvaibhav.syncadapter.accounts.GenericAccountService;
import com.quasavo.parryvaibhav.util.Props;

public class SyncUtils
{
    private static final long SYNC_FREQUENCY = 60 ;  // seconds
    private static final String CONTENT_AUTHORITY = "com.quasavo.parryreward.syncadapter";
    
    private static SharedPreferences meru_settings;
    
    public static void CreateSyncAccount(Context context)
    {
    	boolean newAccount = false;
    	meru_settings = context.getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
    	String setupComplete = meru_settings.getString(Props.ACCOUNT_SETUP_COMPLETE, "N");
    	
        // Get an instance of the Android account manager
        final Account account = GenericAccountService.GetAccount();
        final AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        
        if(accountManager.addAccountExplicitly(account, null, null)){
        	
            // Inform the system that this account supports sync
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            
            // Inform the system that this account is eligible for auto sync when the network is up
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);

            // Recommend a schedule for automatic synchronization. The system may modify this based
            // on other scheduled syncs and network utilization.
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY,
                    new Bundle(),
                    SYNC_FREQUENCY);
            newAccount = true;
        }
        
        
        // Schedule an initial sync if the account was just created or the
        // setup flag in local data is missing.
        if (newAccount || setupComplete.equalsIgnoreCase("N")  ) {
        	
            TriggerRefresh();
            
    	    meru_settings.edit().putString(Props.ACCOUNT_SETUP_COMPLETE, "Y").commit();
        }    
    }
    
    public static void TriggerRefresh(){
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(),
                CONTENT_AUTHORITY,
                b);
    }
    
}
