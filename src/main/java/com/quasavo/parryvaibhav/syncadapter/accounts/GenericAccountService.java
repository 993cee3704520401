/*
 * A bound service that hands the system an account authenticator for one fixed account type, with
 * a single fixed account built by GetAccount. The authenticator keeps no credentials: addAccount
 * and confirmCredentials return null, and every other operation throws
 * UnsupportedOperationException. onCreate builds the authenticator, and onBind returns its binder.
 */
package com.quasavo.parryvaibhav.syncadapter.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account the sync adapter runs under. It needs no credentials, so its authenticator supports
 * no operation.
 */
public class GenericAccountService extends Service {
    /**
     * The Account objects built here carry this type, so it ties them to the authenticator the
     * system registers for it.
     */
    public static final String ACCOUNT_TYPE = "com.quasavo.parryvaibhav.account";
    public static final String ACCOUNT_NAME = "Vaibhav";
    private Authenticator mAuthenticator;

    /**
     * Builds a new Account on each call; any two of them are equal because Account compares name
     * and type.
     */
    public static Account GetAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds here to reach the authenticator. onCreate runs before onBind, so
        // mAuthenticator is already set.
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // Returning null hands back no result bundle and asks for no user interaction.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
