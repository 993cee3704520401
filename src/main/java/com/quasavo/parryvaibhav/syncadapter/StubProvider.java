/*
 * A content provider that stores nothing: query, insert and getType return null, and delete and
 * update report 0 rows changed.
 */
package com.quasavo.parryvaibhav.syncadapter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Holds no data: the sync framework only runs SyncAdapter when a provider has its authority.
 */
public class StubProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is nothing to set up.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
