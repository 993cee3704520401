/*
 * Runs as a foreground service that keeps an XMPP chat connection open, stores each incoming JSON
 * message in the local database and replies to the server with a delivery report over the same
 * connection. onStartCommand starts ProcessConnect, which logs in with values from shared
 * preferences and attaches the packet listener through setConnection. It also re-arms a 30-second
 * repeating alarm that starts the service again. Each chat or groupchat body goes to insertToDB,
 * which deduplicates by RefNo, sends a local broadcast, posts a notification while the UI is
 * hidden and starts DownloadImageTask for media thumbnails. Outgoing PULL requests arrive as local
 * broadcasts and are sent by sendPullMessage; the pwd and messg fields link the login, listener
 * and report steps.
 */
package com.zalvaria.wnotify.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zalvaria.wnotify.NotificationView;
import com.zalvaria.wnotify.log.LogConfig;
import com.zalvaria.wnotify.util.Config;
import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.Props;
import com.zalvaria.wnotify.util.TrackUI;
import com.zalvaria.wnotify.util.XMPPClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStartCommand is overridden without calling super, so intents are never queued to
 * onHandleIntent; all work runs in AsyncTasks and in the Smack listener callbacks instead.
 */
public class PushMnotifyService extends IntentService {
	int count = 0;
	String fromName;
	private static final Logger log = LogConfig
			.getLogger(PushMnotifyService.class);
	/**
	 * Set by ProcessConnect from XMPPClient.getConnection and only checked again in onPostExecute;
	 * sending goes through getconnection, which reads XMPPClient's static field instead.
	 */
	XMPPConnection connection;
	/**
	 * Overwritten by every chat packet, so it holds only the most recent one.
	 */
	Message message;
	private ArrayList<String> messages = new ArrayList<String>();
	private Handler mHandler = new Handler();

	/**
	 * messg is the body of the latest packet and is what insertToDB broadcasts and notifies for
	 * non-media types; pwd is filled from the "mobileNo" preference in ProcessConnect and becomes
	 * MobileNo in the delivery report.
	 */
	String messg, pwd;
	/**
	 * Used both as the delay before the first restart alarm and as its repeat interval.
	 */
	int THIRTY_SEC_MILLIS = 1000 * 30; // 30 seconds
	private final IBinder mBinder = new MyBinder();
	/**
	 * A fixed id, so each new message replaces the one visible notification instead of adding
	 * another.
	 */
	private int notificationID = 100;
	NotificationCompat.Builder mbuilder = new NotificationCompat.Builder(this);
	private NotificationManager mnotificationManager;
	private static String propProxy = Config
			.instance().getProperty("androidapp.local");

	/**
	 * Static so that cancelService can cancel the same PendingIntent that onStartCommand handed to
	 * AlarmManager.
	 */
	private static PendingIntent commonrestartServicePendingIntent;

	// Sends pull messages requested through a broadcast
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver is registered only for Props.pull_action, so this check passes for
			// every intent delivered here.
			if (action.equals(Props.pull_action)) {
				String to = intent.getStringExtra("to");
				String from = intent.getStringExtra("from");
				String msg = intent.getStringExtra("text");
				String refno = intent.getStringExtra("refno");
				// All four extras are required; if any is missing the request is dropped with no
				// toast.
				if (to != null && from != null && msg != null && refno != null) {
					if (sendPullMessage(to, from, msg, refno)) {
						Toast.makeText(getApplicationContext(),
								"Message Sent Successfully", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(),
								"Send failed.Try again later.", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	};

	public PushMnotifyService() {
		super("PushMnotifyService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The service must go foreground to keep running; from Android O a notification needs a
		// channel, so that path builds one first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		} else {
			// Before O an empty Notification is enough to call startForeground, here with id 1.
			startForeground(1, new Notification());
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Props.pull_action);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

	}

	/**
	 * The channel uses IMPORTANCE_NONE and the notification PRIORITY_MIN, so the ongoing
	 * foreground notice stays as quiet as possible; it is posted with id 2.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void startMyOwnForeground() {
		String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
		String channelName = "My Background Service";
		NotificationChannel chan = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID, channelName,
				NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		assert manager != null;
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), NOTIFICATION_CHANNEL_ID);
		Notification notification = notificationBuilder
				.setOngoing(true)
				.setSmallIcon(
						getResourceValue("drawable",
								"mnotify_notification_icon"))
				.setContentTitle(
						"Companion App is running in background")
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE).build();
		startForeground(2, notification);
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate so the pull receiver does not outlive the
		// service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		log.info("::::::::::::::::::::::::::Service Destroyed::::::::::::::::::::::::::::::");
		super.onDestroy();

		this.stopSelf();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * Runs when the app's task is removed from recents and schedules a one-shot start of this
	 * service one second later; setExact is used from KitKat because plain set() became inexact
	 * there. Any exception is only logged.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		log.info("FLAG STOPPED SERVICE : " + 1);
		try {
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			log.info("Package Name: " + getPackageName());
			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			log.info("Alarm Service "+alarmService);
			log.info("Android version:"+Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmService.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
			} else {
				alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
			}
			log.info("System Time: "+SystemClock.elapsedRealtime());
		} catch (Exception alarm) {
			log.info("RESTART STOPPED SERVICE EXCEPTION: " + alarm);
		}
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every start, including the ones the alarm triggers about every 30 seconds, launches a new
	 * ProcessConnect and arms the alarm again. Setting an alarm with an equal PendingIntent
	 * replaces the earlier one, so only one repeating alarm exists at a time. START_STICKY asks
	 * the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new ProcessConnect().execute();

		try {
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			log.info("Package Name: " + getPackageName());
			commonrestartServicePendingIntent = PendingIntent.getService(
					getApplicationContext(), 1, restartServiceIntent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			log.info("Alarm Service " + alarmService);
			log.info("Android version:" + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// setInexactRepeating lets the system batch alarms, so restarts may drift away
				// from exact 30-second steps.
				alarmService.setInexactRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + THIRTY_SEC_MILLIS,
								THIRTY_SEC_MILLIS,
						commonrestartServicePendingIntent);
			} else {
				alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + THIRTY_SEC_MILLIS,
								THIRTY_SEC_MILLIS,
						commonrestartServicePendingIntent);
			}
		} catch (Exception alarm) {
			log.info("RESTART STOPPED SERVICE EXCEPTION: " + alarm);
		}
		return START_STICKY;
	}

	/**
	 * Creates the "my_channel_02" channel used by DisplayNotification's builder; creating a
	 * channel that already exists only updates its name and description.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void setupChannels(String msg) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				log.info("notification inside setup");
				CharSequence adminChannelName = "fcm_channel1";
				String adminChannelDescription = "Mychannel1";

				NotificationChannel adminChannel = new NotificationChannel(
						"my_channel_02", adminChannelName,
						NotificationManager.IMPORTANCE_LOW);
				adminChannel.setDescription(adminChannelDescription);
				adminChannel.enableLights(true);
				adminChannel.setLightColor(Color.RED);
				adminChannel.enableVibration(true);
				// DisplayNotification assigns mnotificationManager before calling this method;
				// without that order the channel would not be created on the first notification.
				if (mnotificationManager != null) {
					mnotificationManager.createNotificationChannel(adminChannel);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("notification " + e.toString());
		}
	}

	/**
	 * Matches on both the class name and a process name equal to the package name, so the service
	 * counts as running only in the app's default process.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(getApplicationContext().ACTIVITY_SERVICE);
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

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a bound client call this service's public methods directly, such as cancelService or
	 * sendPullMessage.
	 */
	public class MyBinder extends Binder {
		public PushMnotifyService getService() {
			return PushMnotifyService.this;
		}
	}

	/**
	 * Logs off the shared connection and cancels the repeating restart alarm; it depends on
	 * onStartCommand having set commonrestartServicePendingIntent first.
	 */
	public boolean cancelService() {
		XMPPClient.LogOff(XMPPClient._xmppconnection);
		AlarmManager alarmManager = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(commonrestartServicePendingIntent);
		return true;

	}

	/**
	 * Parses the same JSON as insertToDB to build the text shown. MsgType "5" holds hex that is
	 * decoded as UTF-8, "11" shows a fixed label, and "12" shows the FileType of the first media
	 * entry. The text is stripped of HTML and appended to TrackUI.inbox.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public void DisplayNotification(String message) {
		String incom_msg = message;
		String sendrid = "";
		String dmsg = "";
		StringBuilder fmsg = new StringBuilder("");
		JSONObject msgObj;

		try {
			msgObj = new JSONObject(incom_msg);
			sendrid = msgObj.getString("SenderID");
			fmsg.append(msgObj.getString("Message"));

			String msgtype = "";
			if (msgObj.has("MsgType")) {
				msgtype = msgObj.getString("MsgType");
			} else {
				msgtype = "1";
			}
			if (msgtype.equalsIgnoreCase("5")) {
				try {
					byte[] bytes = Hex.decodeHex(fmsg.toString().toCharArray());
					fmsg.replace(0, fmsg.length(), new String(bytes, "UTF-8"));
				} catch (Exception e) {
				}
			} else if (msgtype.equalsIgnoreCase("11")) {
				try {
					fmsg.replace(0, fmsg.length(), "Tabular Report");
				} catch (Exception e) {
					fmsg.replace(0, fmsg.length(), "");
				}
			} else if (msgtype.equalsIgnoreCase("12")) {
				try {
					fmsg.replace(
							0,
							fmsg.length(),
							new JSONArray(fmsg.toString()).getJSONObject(0)
							.getString("FileType"));
				} catch (Exception e) {
					fmsg.replace(0, fmsg.length(), "");
				}
			}

			dmsg = Html.fromHtml(fmsg.toString()).toString();
			TrackUI.inbox.add(dmsg);

		} catch (JSONException e) {
		}
		String con_title;
		int currentapiVersion = Build.VERSION.SDK_INT;
		// The pre-increment sets the title: the first message shows its sender, while the second
		// gives "2 New Notifications".
		if (++TrackUI.numMessages < 2) {
			con_title = sendrid;
		} else {
			con_title = TrackUI.numMessages + " New Notifications";
		}

		// Below API 11 a legacy Notification is built, and setLatestEventInfo is called through
		// reflection because that method is gone from newer SDKs.
		if (currentapiVersion < 11) {
			Notification notifi = new Notification(
					getResourceValue("drawable", "mnotify_notification_icon"),
							sendrid, System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, NotificationView.class), 0);

			try {
				Method deprecatedMethod = notifi.getClass().getMethod(
						"setLatestEventInfo", Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class);
				deprecatedMethod.invoke(notifi, this, con_title, dmsg,
						contentIntent);
			} catch (Exception me) {
				log.info("Method not found" + me.getMessage());
			}

			notifi.flags = Notification.FLAG_AUTO_CANCEL;
			notifi.defaults |= Notification.DEFAULT_SOUND;

			mnotificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			// This path posts with id 0, while the builder path uses notificationID.
			mnotificationManager.notify(0, notifi);
		} else {
			mbuilder = new NotificationCompat.Builder(this);
			mbuilder.setCategory(Notification.CATEGORY_MESSAGE);
			mbuilder.setContentTitle(con_title);
			mbuilder.setContentText(dmsg);
			mbuilder.setTicker(sendrid);
			mbuilder.setSmallIcon(getResourceValue("drawable",
					"mnotify_notification_icon"));
			mbuilder.setAutoCancel(true);
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mbuilder.setSound(alarmSound);
			mbuilder.setLights(Color.GREEN, 300, 10000);
			mbuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			mbuilder.setPriority(Notification.PRIORITY_HIGH);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					log.info("notification mbuilder");
					mbuilder.setChannelId("my_channel_02");
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.info("notification " + e.toString());
			}
			// Since id 100 is reused, updates to a notification still on screen do not sound or
			// vibrate again.
			mbuilder.setOnlyAlertOnce(true);
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle("New Messages");
			int not_len = 0;
			// At most five inbox lines are shown, taken from the start of the list; with seven
			// stored messages the first five appear and the summary reads "+2 more".
			if (TrackUI.inbox.size() > 5) {
				not_len = 5;
			} else {
				not_len = TrackUI.inbox.size();
			}
			for (int i = 0; i < not_len; i++) {
				inboxStyle.addLine(TrackUI.inbox.get(i));
			}
			inboxStyle
					.setSummaryText(TrackUI.inbox.size() > 5 ? "+"
							+ (TrackUI.inbox.size() - 5) + " more" : TrackUI.inbox
							.size() + " messages");

			// With exactly one stored message the full text is shown in BigTextStyle instead of an
			// inbox list.
			if (not_len == 1) {
				mbuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(dmsg));
			} else {
				mbuilder.setStyle(inboxStyle);
			}

			Intent resultintent = new Intent(this, NotificationView.class);
			resultintent.putExtra("message", incom_msg);

			mnotificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					log.info("notification setup call");
					setupChannels(dmsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.info("notification " + e.toString());
			}
			// Builds a back stack from NotificationView's declared parent. FLAG_UPDATE_CURRENT
			// with request code 0 makes the newest message's extra replace the one in any earlier
			// pending intent.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(NotificationView.class);
			stackBuilder.addNextIntent(resultintent);
			PendingIntent resultpending = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mbuilder.setContentIntent(resultpending);

			try {
				mnotificationManager.notify(notificationID, mbuilder.build());
			} catch (Exception e) {
				e.printStackTrace();
				log.info("notification " + e.toString());
			}
		}
	}

	// **********************************
	// Code to establish Connection
	// **********************************
	public void setConnection(XMPPConnection connection) {
		// A null connection is ignored, and XMPPClient is then not marked connected.
		if (connection != null) {

			log.info("Executing Set Connection ");

			// Add a packet listener to get messages sent to us
			PacketFilter filter = new OrFilter(new MessageTypeFilter(
					Message.Type.chat), new MessageTypeFilter(
							Message.Type.groupchat));

			// Runs on Smack's listener thread; each non-null body is stored, broadcast and
			// acknowledged through insertToDB before this callback returns.
			connection.addPacketListener(new PacketListener() {
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				public void processPacket(Packet packet) {
					try {
						message = (Message) packet;
						if (message.getBody() != null) {
							messg = message.getBody();
							log.info("XMPPChat Packet Listener:Text Recieved "
									+ messg);
							insertToDB(messg);
						}

					} catch (Exception ec) {
						log.info("Error" + ec.toString());
					}
				}
			}, filter);

			connection.addConnectionListener(new ConnectionListener() {
				public void reconnectionSuccessful() {
					log.info("Successfully reconnected to the XMPP server.");

				}

				public void reconnectionFailed(Exception arg0) {
					log.info("Failed to reconnect to the XMPP server.");
				}

				public void reconnectingIn(int seconds) {
					log.info("Reconnecting in " + seconds + " seconds.");
				}

				public void connectionClosedOnError(Exception arg0) {
					log.info("Connection to XMPP server was lost.");
				}

				// Clearing XMPPClient's static connection makes getconnection return null until
				// ProcessConnect logs in again.
				public void connectionClosed() {
					log.info("XMPP connection was closed.");
					XMPPClient._xmppconnection = null;
					XMPPClient.setDisConnected();
				}
			});
			XMPPClient.setConnected();
		}

	}

	public XMPPConnection getconnection() {
		if (XMPPClient._xmppconnection != null) {
			log.info("MainService:connection send");
			return XMPPClient._xmppconnection;
		} else {
			log.info("MainService:connection null");
			return null;
		}
	}

	@SuppressWarnings("unused")
	private class ProcessConnect extends AsyncTask<String, String, Boolean> {
		String uname, pres;
		SharedPreferences pref_values;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread before doInBackground; pwd goes to the outer field because
			// insertToDB and the delivery report need it later.
			pref_values = getSharedPreferences("MeruAppPrefs", Context.MODE_PRIVATE);
			uname = pref_values.getString("deviceId", "");
			pwd = pref_values.getString("mobileNo", "");

		}

		@Override
		protected Boolean doInBackground(String... args) {
			Boolean bool = false;
			publishProgress("Adding Xmpp Server...");
			// Login is tried only with a non-empty device id and at least one network in CONNECTED
			// state.
			if (uname != null && !uname.equals("") && isOnline(getApplicationContext())) {
				connection = XMPPClient.getConnection(uname, pwd);
				// Counts as success only when a connection is returned and XMPPClient does not
				// flag that it needs reconnecting; the listener is attached to XMPPClient's static
				// connection.
				if (connection != null && !XMPPClient.needReconnection) {
					setConnection(XMPPClient._xmppconnection);
					bool = true;
				} else {
					bool = false;
				}
			} else {
				log.info("PushMnotifyService:Username Null or No data Connection");
				bool = false;
			}
			return bool;
		}

		@Override
		protected void onPostExecute(Boolean json) {
			if (json == true) {
				log.info("PushMnotifyService:CLIENT CONNECTED");
			} else {
				//this check is bad. just having connection is not proof for connectivity
				if (connection != null && connection.isConnected()) {
					if (XMPPClient.needReconnection) {
						log.info(" CLIENT ALREADY CONNECTED");
						log.info(" CLIENT ALREADY CONNECTED1");
					}

				} else {
					log.info("MnotifyService:CLIENT NOT CONNECTED");
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
		}
	}

	/**
	 * Stores one incoming message and sends a delivery report for it. SenderID, Message, MsgTime
	 * and RefNo are read in that order; if one is missing, parsing stops there and later fields
	 * keep their defaults. Group defaults to "ALL", SubmitID to RefNo and MsgType to "1".
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void insertToDB(String dbMessage) {
		log.info("Inserting Received Message:" + dbMessage);
		String sendrid = "";
		String dmsg = "";
		String stime = "";
		String refno = "";
		String weburl = "";
		String filetype = "";
		String tweburl = "";
		String filesize = "";
		String caption = "";
		String category = "";
		String submitid = "";
		String msgtype = "";

		String isInserted;
		DatabaseHandler db = new DatabaseHandler(this.getApplicationContext());

		JSONObject msgObj;

		try {
			msgObj = new JSONObject(dbMessage);
			sendrid = msgObj.getString("SenderID"); // SenderId
			dmsg = msgObj.getString("Message"); // Message
			stime = msgObj.getString("MsgTime"); // Submission Date & Time
			refno = msgObj.getString("RefNo"); // MessageId
			if (msgObj.has("Group")) { // Group
				category = msgObj.getString("Group");
			} else {
				category = "ALL";
			}

			if (msgObj.has("SubmitID")) { // SubmitID
				submitid = msgObj.getString("SubmitID");
			} else {
				submitid = refno;
			}
			if (msgObj.has("MsgType")) { // MsgType
				msgtype = msgObj.getString("MsgType");
			} else {
				msgtype = "1";
			}

		} catch (JSONException e) {
		}

		Date now = new Date();
		// Timestamp of receipt on the device with milliseconds, e.g. "2020-01-02 03:04:05.678",
		// stored and reported as DDate.
		SimpleDateFormat old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dtime = old.format(now);

		// A RefNo already in the database is not stored again but is still reported as delivered
		// below, so a redelivered message is acknowledged without a second notification.
		if (db.isRefNoExists(refno)) {
			isInserted = "duplicate";
		} else {
			isInserted = db.addMsg(refno, sendrid, dmsg, stime, dtime,
					msgtype, category);
		}

		// For non-media messages only a newly stored one is broadcast, and a notification is
		// posted only while TrackUI reports the activity hidden.
		if (!msgtype.equals("12")) {
			if (!isInserted.equals("duplicate")) {
				Intent intent = new Intent("com.zalvaria.wnotify.notification");
				intent.putExtra("msg", messg);
				sendConnectionBroadcast(intent);
				if (TrackUI.isActivityVisible() == false) {
					DisplayNotification(messg);
				}
			}
		} else if (msgtype.equals("12")) {
			try {
				tweburl = "";
				filesize = "";
				caption = "";

				// For media, Message holds a JSON array; each element is handled only when addMsg
				// returned "true", and a thumbnail download is started before its addMedia row is
				// written.
				JSONArray jsonArr = new JSONArray(dmsg);
				for (int i = 0; i < jsonArr.length(); i++) {
					if (isInserted.equals("true")) {
						try {
							JSONObject mediaobj = jsonArr.getJSONObject(i);
							weburl = mediaobj.getString("WebUrl"); // WebUrl
							filetype = mediaobj.getString("FileType"); // FileType
							if (mediaobj.has("TwebUrl")) {
								tweburl = mediaobj.getString("TwebUrl");
							} else {
								tweburl = "";
							}

							if (mediaobj.has("FileSize")) {
								filesize = mediaobj.getString("FileSize");
							} else {
								filesize = "--";
							}

							if (mediaobj.has("Caption")) {
								caption = mediaobj.getString("Caption");
							} else {
								caption = "";
							}
						} catch (JSONException ms) {
						}

						// With a thumbnail the broadcast and notification are sent when
						// DownloadImageTask finishes, otherwise right away; an array of two
						// entries with thumbnails therefore gives two broadcasts and two
						// notifications.
						if (!tweburl.equals("")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new DownloadImageTask(refno, tweburl, dbMessage)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								new DownloadImageTask(refno, tweburl, dbMessage)
								.execute();
							}
						} else {
							log.info("No thumbnail");
							Intent intent = new Intent(
									"com.zalvaria.wnotify.notification");
							sendMediaBroadcast(intent, dbMessage);
						}

						// If a media row cannot be written, the message row is deleted and the
						// method returns before any delivery report is sent.
						if (!db.addMedia(refno, weburl, "", filetype, tweburl,
								"N", filesize, caption, " ")) {
							// Media Not Inserted
							db.delMsg(refno);
							return;
						}

					}

				}
			} catch (JSONException ex) {
			}
		}

		String status = "", errcode = "";
		// Maps addMsg's result to the report: "true" and duplicates give DELIVRD/0000, "full"
		// gives DISKFULL/0002 and anything else UNDELIVRD/0001.
		if (isInserted.equals("true")) {
			status = "DELIVRD";
			errcode = "0000";
		} else if (isInserted.equals("full")) {
			status = "DISKFULL";
			errcode = "0002";
		} else if (isInserted.equals("duplicate")) {
			status = "DELIVRD";
			errcode = "0000";
		} else {
			status = "UNDELIVRD";
			errcode = "0001";
		}

		log.info("Added to DB via Service");

		/*
		 * Sending DLR to server
		 */
		StringBuilder sbb = new StringBuilder();
		// A ten-digit number gets "91" in front, so "0123456789" is reported as "910123456789";
		// other lengths are sent unchanged.
		if (pwd.length() == 10) {
			sbb.append("91");
		}
		sbb.append(pwd);
		String mm = sbb.toString();
		Message msg = new Message("admin@xmpp-server.example",Message.Type.chat);

		JSONObject dlr = null;
		try {
			dlr = new JSONObject();
			dlr.put("Type", "DLR");
			dlr.put("RefNo", refno);
			dlr.put("MobileNo", mm);
			dlr.put("SenderId", sendrid);
			dlr.put("DDate", dtime); // Delivery Date & Time On Device
			dlr.put("SDate", stime); // Submission Date & Time
			dlr.put("Status", status);
			dlr.put("StatusCode", errcode);
			dlr.put("SubmitID", submitid);
		} catch (JSONException e) {
		}

		msg.setBody(dlr.toString());
		msg.setLanguage("en");
		// The report goes out on XMPPClient's shared connection, the same one that delivered the
		// message.
		getconnection().sendPacket(msg);
		log.info("DLR sent to server with Details:" + dlr);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the manager or its
	 * list is null.
	 */
	public boolean isOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * A local broadcast reaches only receivers in this app's process.
	 */
	private void sendConnectionBroadcast(Intent intent) {
		log.info("Broadcasting Received Message:" + messg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void sendMediaBroadcast(Intent intent, String med) {
		log.info("Broadcasting Received Message:" + med);
		intent.putExtra("msg", med);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (TrackUI.isActivityVisible() == false) {
			DisplayNotification(med);
		}

	}

	private class DownloadImageTask extends AsyncTask<String, String, Boolean> {
		String url;
		String refno;
		String messge;
		String filepath = "";

		public DownloadImageTask(String refno, String weburl, String msg) {
			messge = msg;
			url = weburl;
			this.refno = refno;

		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * The thumbnail is cached in a file named after refno. When the response is not 200 or
		 * 202, the content length exceeds free space, or the path would leave the folder, filepath
		 * is set to the remote URL and true is returned so the database stores the URL instead.
		 * getContentLength returns -1 when the length is unknown, which passes the space check.
		 */
		protected Boolean doInBackground(String... args) {
			InputStream inputStream = null;
			FileOutputStream outputStream = null;

			try {
				URL thunailURL = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) thunailURL
				.openConnection();
				if (urlConnection.getResponseCode() == 202
						|| urlConnection.getResponseCode() == 200) {
					long fileSize = urlConnection.getContentLength();
					int bufferLength = 0;

					File appdataDir = getDataFolder(getApplicationContext());
					long freespace = appdataDir.getFreeSpace();
					if (fileSize > freespace) {
						// Not enough space to cache files
						filepath = url;
						return true;
					}

					File cacheFile = new File(appdataDir, refno);
					// isInsideFolder makes a refno such as "../x", which would resolve outside the
					// thumbnails folder, fall back to the remote URL.
					if (!isInsideFolder(appdataDir, cacheFile)) {
						filepath = url;
						return true;
					}

					// download the image
					inputStream = new BufferedInputStream(urlConnection
							.getInputStream(), 10240);
					cacheFile.createNewFile();

					filepath = cacheFile.getAbsolutePath();
					outputStream = new FileOutputStream(cacheFile);

					int totalSize = 0;

					byte[] buffer = new byte[1024];

					while ((bufferLength = inputStream.read(buffer)) != -1) {
						totalSize += bufferLength;
						publishProgress("" + totalSize);
						outputStream.write(buffer, 0, bufferLength);
					}

					outputStream.close();

					return true;
				} else {
					filepath = url;
					return true;
				}

			} catch (Exception e) {
				// On any failure the database row is left unchanged, but onPostExecute still sends
				// the broadcast and notification.
				return false;
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception exception) {
				}
			}

		}

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		protected void onPostExecute(Boolean saved) {
			// Runs on the UI thread; updateThumbnailUrl records either the local cache path or the
			// fallback URL.
			if (saved) {
				log.info("Thumbnail Downloaded");
				DatabaseHandler db = new DatabaseHandler(
						getApplicationContext());

				JSONObject msgObj;
				String filetype = "";
				try {
					msgObj = new JSONObject(messge);
					filetype = msgObj.getString("MsgType");
				} catch (Exception exp) {
				}

				db.updateThumbnailUrl(refno, filepath);
			}
			Intent intent = new Intent("com.zalvaria.wnotify.notification");
			sendMediaBroadcast(intent, messge);

		}

		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
		}

	}

	/**
	 * Builds a PULL JSON for the server. RefNo is sent only when it is non-empty, and "from" gets
	 * the same ten-digit prefix rule as the delivery report. The result is false when sending
	 * throws, and a null connection from getconnection throws a NullPointerException that is
	 * caught here too.
	 */
	public boolean sendPullMessage(String to, String from, String msg,
			String refno) {
		JSONObject pull = null;
		StringBuilder sbb = new StringBuilder();
		if (from.length() == 10) {
			sbb.append("91");
		}
		sbb.append(from);
		String mno = sbb.toString();
		Message pullmsg = new Message("admin@xmpp-server.example",Message.Type.chat);

		Date now = new Date();
		SimpleDateFormat sendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String stime = sendtime.format(now);
		try {
			pull = new JSONObject();
			pull.put("Type", "PULL");
			pull.put("MobileNo", mno);
			pull.put("SenderId", to);
			pull.put("MsgTime", stime);
			if (!refno.equals("")) {
				pull.put("RefNo", refno);
			}
			pull.put("Message", msg);
		} catch (JSONException e) {
		}
		pullmsg.setBody(pull.toString());
		pullmsg.setLanguage("en");
		boolean sent;
		try {
			getconnection().sendPacket(pullmsg);
			log.info("Pull sent to server with Details:" + pull);
			sent = true;
		} catch (Exception pex) {
			log.info("Pull Error:" + Log.getStackTraceString(pex));
			sent = false;
		}

		return sent;

	}

	/**
	 * Prefers Android/data/<package>/thumbnails on mounted external storage and falls back to the
	 * app's files directory when that path is not a directory. When storage is not mounted,
	 * dataDir stays null, the isDirectory call throws, and the catch returns a folder under
	 * getFilesDir without the .nomedia marker.
	 */
	public File getDataFolder(Context context) {
		File dataDir = null;

		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				dataDir = new File(Environment.getExternalStorageDirectory(),
						"Android/data/" + context.getPackageName()
						+ "/thumbnails");
				if (!dataDir.isDirectory()) {
					dataDir.mkdirs();
				}
			}

			if (!dataDir.isDirectory()) {
				dataDir = context.getFilesDir();
			}

		} catch (Exception e) {
			if (dataDir == null) {
				dataDir = new File(context.getFilesDir(), "Android/data/"
						+ context.getPackageName() + "/thumbnails");
				if (!dataDir.isDirectory()) {
					dataDir.mkdirs();
					return dataDir;
				}
			}
			return dataDir;
		}
		try {
			// to escape image listing in Gallery
			File escape = new File(dataDir, ".nomedia");
			escape.createNewFile();
		} catch (Exception es) {
		}
		return dataDir;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The added trailing separator stops
	 * "/a/thumbnails2/x" from passing as inside "/a/thumbnails".
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns whatever DatabaseHandler.isDownloaded reports for this reference number.
	 */
	private String getPromoPath(String refNo) {
		DatabaseHandler db = new DatabaseHandler(this.getApplicationContext());
		return db.isDownloaded(refNo);
	}

	// Looks up a resource id by name through the app's generated R class
	@SuppressWarnings("unchecked")
	private int getResourceValue(String resClass, String resField) {
		// Stays -1 and a long toast is shown when the R class or field is missing, e.g. when the
		// package name differs from the package of the generated R class.
		int res = -1;
		try {
			Class innerClass = Class.forName(getApplicationContext()
					.getPackageName()
					+ ".R$" + resClass);
			Field xField = innerClass.getDeclaredField(resField);
			xField.setAccessible(true);
			Object innerInstance = innerClass.newInstance();
			log.info("" + xField.get(innerInstance));
			res = (Integer) xField.get(innerInstance);
		} catch (Exception e) {
			Toast.makeText(
					getApplicationContext(),
					"No Resource Found Named " + resField + " in res/"
							+ resClass + " Folder", Toast.LENGTH_LONG).show();
		}
		return res;
	}

	/**
	 * Blocks on the network, so it must run off the main thread; it returns null on any failure,
	 * including a stream that cannot be decoded.
	 */
	private static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			return myBitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
