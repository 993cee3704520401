/*
 * Notification screen with the same navigation bar as the other screens: each button opens its
 * target and finishes this activity. On create, it reads the MNOTIFY preference, and when it is
 * "Y" it starts the push notification service unless isMyServiceRunning finds it already running.
 */
package com.quasavo.parryvaibhav;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quasavo.parryvaibhav.util.Props;
import com.zalvaria.wnotify.service.PushMnotifyService;

public class NotificationActivity extends AppCompatActivity {
	private SharedPreferences userPrefer;
	private RelativeLayout home, mrp, points, profile;
	private ImageView main, tc;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mnotification);
		home = (RelativeLayout) findViewById(R.id.homerel);
		points = (RelativeLayout) findViewById(R.id.homepoints);
		mrp = (RelativeLayout) findViewById(R.id.homemrp);
		profile = (RelativeLayout) findViewById(R.id.profile);
		tc = (ImageView) findViewById(R.id.tc);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(),InvEntryActivity.class);
				startActivity(showInvoice);
				finish();
			}

		});
		mrp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(),MrpActivity.class);
				startActivity(showInvoice);
				finish();
			}

		});
		points.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(),Points.class);
				startActivity(showInvoice);
				finish();
			}

		});
		tc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(),Activity_tc.class);
				startActivity(showInvoice);
				finish();
			}

		});
		profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent showInvoice = new Intent(getApplicationContext(),EditProfile.class);
				startActivity(showInvoice);
				finish();
			}

		});
		userPrefer = getSharedPreferences(Props.USERPREFERENCES, MODE_PRIVATE);
		// The default "N" means a missing key never starts the service; only the exact value "Y"
		// does.
		if (userPrefer.getString(Props.MNOTIFY, "N").equals("Y")) {
			if (!isMyServiceRunning()) {
				Intent intent = new Intent(this, PushMnotifyService.class);
				startService(intent);
			}
		}
	}
	/**
	 * Scans the running services for one with this service's class name and a process named
	 * exactly as the app's package, and returns false when none matches.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (PushMnotifyService.class.getName().equals(
					service.service.getClassName())
					&& service.process.equals(getApplicationContext()
							.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
