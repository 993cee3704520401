/*
 * Shows one button that opens this app's page in the store.
 */
package com.quasavo.parryvaibhav;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Tells that a newer version exists and opens the app's store page.
 */
public class UpdateActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read from a string resource, not from getPackageName.
                String package_name = getResources().getString(R.string.package_name);
                try {
                    // The market scheme opens an installed store app. When no app handles it,
                    // startActivity throws ActivityNotFoundException and the same page opens as a
                    // web address instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                }
            }
        });
    }
}
