/*
 * Gates the app behind three runtime permissions, then either resumes a registered user or
 * activates the device with the server. Control runs from onCreate to checkAccessRights, through
 * the permission dialog and onRequestPermissionsResult, to goAhedApp. goAhedApp opens
 * InvEntryActivity when a mobile number is stored; otherwise, when online, checkAppSettings starts
 * the push-registration check and the ProcessAppSettings task, whose onPostExecute stores server
 * values and routes on. Every task reads and writes the shared userPrefer preferences. A separate
 * task compares the installed version with the store listing and opens an update screen when they
 * differ.
 */
package com.quasavo.parryvaibhav;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quasavo.parryvaibhav.log.LogConfig;
import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;
import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.mNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class Disclaimer extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	final static private Logger log = LogConfig.getLogger(Disclaimer.class);
	private SharedPreferences userPrefer;
	private ProgressBar spinner;
	
	/**
	 * Matched in onRequestPermissionsResult to pick out this activity's request; any other code
	 * goes to the superclass.
	 */
	private final  int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 132;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.disclaimer);

		log.debug("disclaimer_before: " + Props.chckskip);
		// The static Props.chckskip field is overwritten with the string "true" each time this
		// screen is created, and the debug lines record its value before and after.
		Props.chckskip = "true";
		log.debug("disclaimer_after: " + Props.chckskip);

		spinner = (ProgressBar) findViewById(R.id.progressBar1);
		// Hidden until checkAppSettings starts the activation request.
		spinner.setVisibility(ProgressBar.GONE);

		// Must be loaded before checkAccessRights. When every permission is already granted, that
		// call reaches goAhedApp at once, and goAhedApp reads userPrefer.
		userPrefer = getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
		
		checkAccessRights();

	}
	
	/**
	 * The mere presence of the MOBILENO key counts as registered, so no server call is made. The
	 * offline dialog cannot be cancelled, so OK, which closes the activity, is the only way out.
	 */
	private void goAhedApp(){
		if (userPrefer.contains(Props.MOBILENO))  {
			Intent showIndex = new Intent(getApplicationContext(),InvEntryActivity.class);
            startActivity(showIndex);
            finish();
		} else {
			if(isOnline(getApplicationContext())) {
				checkAppSettings();
			} else {
				AlertDialog.Builder confirm = new AlertDialog.Builder(Disclaimer.this,R.style.AppCompatAlertDialogStyle);
				confirm.setCancelable(false);
				confirm.setMessage("No Data Connection Available.Do you want to close the App?");
				confirm.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				confirm.create().show();
			}
		}
	}
	
	/**
	 * permissionsList collects every permission not yet granted. permissionsNeeded gets a label
	 * only where addPermission returned false, meaning the system reports no rationale to show.
	 * Example: CAMERA and WRITE_EXTERNAL_STORAGE ungranted, neither with a rationale, gives "App
	 * need user to Allow access to Take Pictures, Write to SD Card", and OK requests both at once.
	 * If every missing permission has a rationale, the request is made directly without the
	 * dialog.
	 */
	private void checkAccessRights(){
		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList, Manifest.permission.CAMERA))
			permissionsNeeded.add("Take Pictures");
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
			permissionsNeeded.add("Getting Unique Id");
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write to SD Card");

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				String message = "App need user to Allow access to "
						+ permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);
				// Cancel only dismisses the dialog. No request is made, so no callback arrives and
				// goAhedApp does not run; the screen stays open.
				showMessageOKCancel(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {						
								ActivityCompat.requestPermissions(Disclaimer.this,
										permissionsList.toArray(new String[permissionsList
										                                   	.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							}
						});
				
			}
			else {
 				ActivityCompat.requestPermissions(Disclaimer.this,
          					permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
				
			}
		}
		else {
			goAhedApp();
		}
	}

	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(Disclaimer.this,R.style.AppCompatAlertDialogStyle)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create().show();
	}

	/**
	 * Returns false only when the permission is ungranted and shouldShowRequestPermissionRationale
	 * is false. A granted permission returns true and is not added to the list.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(Disclaimer.this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
			// Pre-filled with GRANTED so that permissions left out of this request, having been
			// granted earlier, still pass the check. Results for the requested ones overwrite
			// their entries. If any of the three ends up denied, a toast shows and the activity
			// stays without going further.
			Map<String, Integer> perms    = new HashMap<String, Integer>();
			perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			
			// Fill with results
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);

			
			if ( (perms.get(Manifest.permission.CAMERA).intValue() == PackageManager.PERMISSION_GRANTED)  && 
					(perms.get(Manifest.permission.READ_PHONE_STATE).intValue() == PackageManager.PERMISSION_GRANTED) &&
					  perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE).intValue() == PackageManager.PERMISSION_GRANTED
					) {
				// All Permissions Granted
				goAhedApp();
			} else{
				Toast.makeText(Disclaimer.this, "You should Allow Permissions to use this App.",
						Toast.LENGTH_LONG).show();				
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void  onStop() {

		super.onStop();

	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED. Returns false when
	 * the service or the array is null, or when none is connected.
	 */
	public boolean isOnline(Context c) {

		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * On API 11 and later both tasks go to THREAD_POOL_EXECUTOR, so push registration and
	 * activation run at the same time instead of one after the other.
	 */
	private void checkAppSettings() {
		if(isOnline(getApplicationContext())) {
				spinner.setVisibility(ProgressBar.VISIBLE);
				checkmNotifyRegistered();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new ProcessAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new ProcessAppSettings().execute();
				}
		}
	}



	@SuppressWarnings("unused")
	private class ProcessAppSettings extends AsyncTask<String, String, String> {
		private ProgressDialog vDialog;

		/**
		 * Read when the task object is built. On the path from goAhedApp the MOBILENO key is
		 * absent, so this yields the empty default.
		 */
		private String userId          = userPrefer.getString(Props.MOBILENO, ""); 
		private String deviceId;
		private String appVersion;

		SharedPreferences.Editor pref_editor;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			pref_editor        = userPrefer.edit();
			// The device id and the version name are computed on the UI thread before the
			// background work starts. If the package lookup throws, the version falls back to "".
			deviceId           = DeviceID.getID(getApplicationContext(),userId);
			try {
				appVersion     = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			} catch (Exception e) {
				appVersion     = "";
			}
		}

		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");
			// The trimmed response is parsed as JSON in onPostExecute.
			String resultJson  = UserFunctions.activate(userId,deviceId,appVersion,"N");
			return resultJson.trim();
		}


		protected void onPostExecute(String result) {
			try{

				// A required field missing on success makes getString throw a JSONException. The
				// handler below then shows a toast and finishes with nothing committed. Each
				// optional field has its own try, so a missing one is simply skipped. A STATUS key
				// that is absent is reported as an unreachable server.
				JSONObject jResult = new JSONObject(result);
				if (jResult.has(Props.STATUS)) {
					if (jResult.getString(Props.STATUS).equalsIgnoreCase(Props.SUCCESS)) {

						pref_editor.putString(Props.UID   ,jResult.getString(Props.UID));
						pref_editor.putString(Props.MOBILENO,userId);
						pref_editor.putString(Props.DEVICEID,deviceId);
						pref_editor.putString(Props.CITY      ,jResult.getString(Props.CITY));
						pref_editor.putString(Props.NAME      ,jResult.getString(Props.NAME));
						pref_editor.putString(Props.INV_LAST_DAYS   ,jResult.getString(Props.INV_LAST_DAYS));
						
						try{
							pref_editor.putString(Props.INV_ACCEPT_DATE ,jResult.getString(Props.INV_ACCEPT_DATE));   // Not mandatory
						}catch(Exception e) {}
						
						try{
							pref_editor.putString(Props.INV_IMG_CHECK ,jResult.getString(Props.INV_IMG_CHECK));   // Not mandatory
						}catch(Exception e) {}

						try{
							pref_editor.putString(Props.INVNO_REGEX       ,jResult.getString(Props.INVNO_REGEX));   // Not mandatory
						}catch(Exception e) {}

						pref_editor.putString(Props.REPORT_LAST_MONTH,jResult.getString(Props.REPORT_LAST_MONTH));
						pref_editor.putString(Props.REPORT_LOOKUP_DAYS ,jResult.getString(Props.REPORT_LOOKUP_DAYS));					
						pref_editor.putString(Props.SERVER_DATE ,jResult.getString(Props.SERVER_DATE));

						// commit writes synchronously, so InvEntryActivity sees the stored values
						// when it starts.
						pref_editor.commit();	

						Intent showInvoice = new Intent(getApplicationContext(),InvEntryActivity.class);
						startActivity(showInvoice);
						finish();

					} else if (jResult.getString(Props.STATUS).equalsIgnoreCase(Props.EXPIRED)) {
						//Clear all stored user preferences
						pref_editor.clear();
						pref_editor.commit();

						Toast.makeText(getApplicationContext(), "Your device is Expired.", Toast.LENGTH_LONG).show();
						Intent showInvoice = new Intent(getApplicationContext(),LoginActivity.class);
						startActivity(showInvoice);
						finish();


					} else {
						// Any status other than success or expired is shown as raw text, and the
						// screen closes.
						Toast.makeText(getApplicationContext(), ""+jResult.getString(Props.STATUS), Toast.LENGTH_SHORT).show();	
						finish();
					}

				} else {
					Toast.makeText(getApplicationContext(), "Server is not Reachable", Toast.LENGTH_SHORT).show();	
					finish();
				}

			} catch (JSONException je) {
				Toast.makeText(getApplicationContext(), "Check Data Connection and Try Again Later", Toast.LENGTH_SHORT).show();
				je.printStackTrace();
				finish();

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Please Try again.Check Data Connection ", Toast.LENGTH_SHORT).show();
				finish();
			}
			// Reached on every branch, because all exceptions are caught above, even after finish
			// has been called.
			spinner.setVisibility(ProgressBar.GONE);
		}


		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			
		}

	}

	/**
	 * A missing or "N" MNOTIFY value triggers registration. Otherwise the user counts as
	 * registered, and only the push service is started if it is not already running.
	 */
	private void checkmNotifyRegistered() {
		if (userPrefer.getString(Props.MNOTIFY, "N").equals("N")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessmNotify().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessmNotify().execute();
			}
		} else {
			if (!isMyServiceRunning()) {
				Intent intent = new Intent(Disclaimer.this, PushMnotifyService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Scans the running services for the push service class running in this app's own process
	 * name.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PushMnotifyService.class.getName().equals(service.service.getClassName())  && 
					service.process.equals(getApplicationContext().getPackageName())) {
		        return true;
			}
		}
		return false;
	}


	@SuppressWarnings("unused")
	private class ProcessmNotify extends AsyncTask<String, String, String> {
		SharedPreferences.Editor pref_editor;

		/**
		 * These are read in onPreExecute while ProcessAppSettings may still be running. They
		 * therefore hold whatever was stored before activation commits.
		 */
		private String userId   = "";
		private String city     = "";
		private String name     = "";
		private String params;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pref_editor        = userPrefer.edit();
			userId             = userPrefer.getString(Props.MOBILENO, ""); 
			city               = userPrefer.getString(Props.CITY, ""); 
			name               = userPrefer.getString(Props.NAME, ""); 
		}

		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");
			String result = "Fail";
			// Without a user id the result stays "Fail", which stores "N", so registration is
			// tried again on a later launch.
			if (userId != null && !userId.equals("")) {
				mNotify mnotify = new mNotify(getApplicationContext());
				String resultJson  = mnotify.registerUser(userId, city, name," ");
				result = resultJson.trim();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// Only a case-insensitive "Success" marks the user as registered; any other reply
			// stores "N".
			if (result.equalsIgnoreCase("Success")) {
				pref_editor.putString(Props.MNOTIFY, "Y");
			} else {
				pref_editor.putString(Props.MNOTIFY, "N");
			}
			pref_editor.commit();
		}

		protected void onProgressUpdate(String... text) {
			super.onPreExecute();

		}
	}

	/**
	 * Reads the installed version name of the package named in the string resource, then fetches
	 * the store page and takes the text of the softwareVersion element. A result of true means the
	 * installed version is current.
	 */
	private class ProcessUpdating extends AsyncTask<String, String, Boolean> {

		String newVersion;
		String package_name;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			package_name = getResources().getString(R.string.package_name);
		}

		@Override
		protected Boolean doInBackground(String... args) {
            Boolean b;
			try {
				String curVersion = getApplicationContext().getPackageManager().getPackageInfo(package_name, 0).versionName;
				
				newVersion = curVersion;
				newVersion = Jsoup
						.connect("https://play.google.com/store/apps/details?id=" + package_name + "&hl=en")
						.timeout(30000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com").get()
						.select("div[itemprop=softwareVersion]").first().ownText();
				
				b = curVersion.equals(newVersion) ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				b = true;
			}	
			return b;
		}

		@Override
		protected void onPostExecute(Boolean isCurrentVersion) {
			// When the versions differ, opens UpdateActivity with CLEAR_TOP and finishes this
			// screen. It also finishes the MyIndex instance if one is returned, ignoring any
			// exception from that step.
			if (!isCurrentVersion) {
				Intent update = new Intent(Disclaimer.this,UpdateActivity.class);
				update.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(update);
				finish();
				try{
					MyIndex inst = MyIndex.instance();
					if(inst != null) {
						inst.finish();
					}
				}catch(Exception ignore){}
			} 
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();

		}
	}
	
	/**
	 * The version check is only started when a connected network exists.
	 */
	private void checkVersion(){
		if(isOnline(getApplicationContext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessUpdating().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessUpdating().execute();
			}
		}
	}
	
}
