/*
 * Shows stored notification messages as a chat-style list: it loads them from the local database
 * when created, and appends new ones that arrive as local broadcasts while the fragment is
 * resumed. When the view is created and a network is up, it starts the push service if the XMPP
 * connection is missing or down. Each resume binds to that service and each pause unbinds it. A
 * long click turns on multi-select, where an action mode offers select all, delete, copy, reply
 * and forward on the adapter's selection. Deleting has two steps: the chosen items and their
 * reference numbers go into shared lists, then, once confirmed, they leave the adapter and a
 * background task deletes them from the database.
 */
package com.zalvaria.wnotify;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaria.wnotify.log.LogConfig;
import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.Props;
import com.zalvaria.wnotify.util.TrackUI;
import com.zalvaria.wnotify.util.XMPPClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends ListFragment implements AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener {
	
	public static final String Dev_id = "deviceId";
	public static final String MyPREFERENCES = "MeruAppPrefs";
	public static final String mobno = "mobileNo";

	private LinearLayout list_layout;
	private static final Logger log =LogConfig.getLogger(ChatListFragment.class);
	/**
	 * Items picked by the Delete action; clearMessages removes them from the adapter once the user
	 * confirms.
	 */
	private List<ChatMessage> toRemove = new ArrayList<ChatMessage>();
	/**
	 * Created in onCreate, before the view exists, so onViewCreated can attach it to the list.
	 */
	private DiscussArrayAdapter adapter;
	/**
	 * Reference numbers of the items in toRemove, in the same order; ProcessDelete copies this
	 * list when it starts.
	 */
	private List<String> delete_refno = new ArrayList<String>();
	private String client;
	/**
	 * Non-null only while the selection action mode is showing; onDestroyActionMode sets it back
	 * to null.
	 */
	private ActionMode mActionMode;
	private int mposition;
	/**
	 * Set by mConnection while the service is bound, and cleared when the service disconnects.
	 */
	private PushMnotifyService services;

	private XMPPConnection connection;
	/**
	 * With firstPosition, remembers the long-clicked row, so the first click on that same row
	 * afterwards is ignored instead of unselecting it.
	 */
	private boolean firstClicked = false;
	private int firstPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// The layout is built in code, so the fragment needs no layout resource of its own.
		list_layout = new LinearLayout(getActivity());
		list_layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
	    AbsListView.LayoutParams.MATCH_PARENT);
		list_layout.setLayoutParams(LLParams);
		
		ListView listvw = new ListView(getActivity());
		// ListFragment finds its list by android.R.id.list, so getListView and setListAdapter only
		// work with this id.
		listvw.setId(android.R.id.list);
		AbsListView.LayoutParams listViewParams = new
		AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
		AbsListView.LayoutParams.MATCH_PARENT);
		listvw.setLayoutParams(listViewParams);
		list_layout.addView(listvw);
		return list_layout;
		}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
	 super.onViewCreated(view, savedInstanceState);
		TrackUI.activityCreated();
		// The adapter may already hold the messages loaded in onCreate; selecting the last index
		// scrolls to the newest one.
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
		getListView().setSelection(adapter.getCount() - 1);
	
		// Service work is tried only when some network reports CONNECTED; otherwise the user only
		// sees a toast.
		if (isOnline(getActivity().getApplicationContext()) == true) {
			Intent intent = new Intent(getActivity(),PushMnotifyService.class);
			intent.setClassName(getActivity().getApplicationContext()
					.getPackageName(),
					"com.zalvaria.wnotify.service.PushMnotifyService");
			// The service is restarted only when the shared XMPP connection is null or not
			// connected, so a live connection is left alone.
			if (XMPPClient._xmppconnection == null || !XMPPClient._xmppconnection.isConnected()) {

			// Stopping a running instance first makes the following startService create a new
			// instance, instead of only sending a new start request to the old one.
			if (isMyServiceRunning() == true) {
				getActivity().getApplicationContext().stopService(intent);
			}

			getActivity().getApplicationContext().startService(intent);
			} }
			else { 
				Toast.makeText(getActivity(),"No Data Connection Available.", Toast.LENGTH_SHORT).show(); 
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Permissions are checked before anything loads; the request dialog runs on its own and
		// does not block the loading below.
		checkAccessRights();
		// The row layout id is found by name through reflection; if the name is missing,
		// getResourceValue returns -1 and shows a toast.
		adapter = new DiscussArrayAdapter(getActivity(),getResourceValue("layout", "mnotify_listitem_discuss"));
	 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		    try{
		        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
		        m.invoke(null);
		    }catch(Exception e){
		        e.printStackTrace();
		    }
		}
	
		// Fills the adapter from the database before onViewCreated attaches it.
		initialLoading();
	
		// The "message" extra of the launching intent is only logged here.
		String msg = getActivity().getIntent().getStringExtra("message");
		log.info("Incoming msg 1..." + msg);

	} 

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Remembers the long-pressed row for the click check in onListItemClick.
		firstClicked = true;
		firstPosition = position;
		onListItemSelect(position);
		adapter.notifyDataSetChanged();
		// Returning true consumes the long click, so no normal item click is delivered for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Sends clicks through the same path that ListFragment uses.
		onListItemClick((ListView) parent, view, position, id);
	}

	public void onListItemClick(ListView listView, View clickedView,
			int position, long id) {
		super.onListItemClick(listView, clickedView, position, id);

		// With no selection, a click opens or downloads the message's file; with a selection, it
		// toggles the row instead.
		if (adapter.getSelectedCount() == 0){
			// Only rows of type "12" react to a plain click; they are looked up as media messages
			// by their reference number.
			if (adapter.getItem(position).getMsgType().equals("12")){
				ChatMessage cms = adapter.getItem(position);
		
			
				String refno = cms.refno;
			
				DatabaseHandler db= new DatabaseHandler(getActivity().getApplicationContext());
				MediaMessage mms  =db.getMediaMessage(refno);
		
				// Any download flag other than "Y" makes the adapter toggle the download for this
				// row, shown in the clicked view.
				if (mms.getIsdownloaded().equals("Y")!= true){
					
					adapter.toggleDownload(refno, clickedView);
				}
				
				else{
					// The file is opened only if it still exists at its stored local path.
					File ff = new File(mms.getLocUrl());
					boolean fgg = ff.exists();
					if (fgg != true){
						Toast.makeText(getActivity(), "File may be deleted or not found on SD card.", Toast.LENGTH_LONG).show();
					}
					else{
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						Intent newIntent = new Intent(Intent.ACTION_VIEW);

						// fileExt returns the extension with its leading dot, so substring(1)
						// drops the dot: "/sdcard/a/Report.PDF" gives ".pdf" and then "pdf".
						String mimeType = myMime.getMimeTypeFromExtension(fileExt(mms.getLocUrl()).substring(1));
			
				
						newIntent.setDataAndType(Uri.fromFile(new File(mms.getLocUrl())),mimeType);

						try {
							
							// Checks that some installed activity can show this MIME type before
							// starting it; otherwise a snackbar offers to search for a viewer.
							if (newIntent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null){
								
								startActivity(newIntent);
				

							}else{
								
								// The extension, such as "pdf", becomes part of the search text
								// "pdf viewer".
								final String app = fileExt(mms.getLocUrl()).substring(1);

								 Snackbar snackbar = Snackbar
									      .make(list_layout, "Format not supported.Install any "+app+" viewer.", Snackbar.LENGTH_LONG).setActionTextColor(Color.RED)
									      .setAction("SHOW APPS", new View.OnClickListener() {

									          @Override
									          public void onClick(View view) {
									        	  try {
									        		    // Tries the store app's search first; if no activity
									        		    // handles that Uri, the catch opens the same search
									        		    // on the web instead.
									        		    Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="+app+" viewer&c=apps"));
									        		    startActivity(search);
									        		}

									        		 catch (ActivityNotFoundException e) {
									        		    Intent searchui = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q="+app+" viewer&c=apps"));
									        		    startActivity(searchui);
									        		}
									          
									          }
									      });

									    // Changing message text color
									    View snackbarView = snackbar.getView();
									    // The snackbar's default dark background is swapped for
									    // white with blue text.
									    snackbarView.setBackgroundColor(Color.WHITE);
									    TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
									    textView.setTextColor(Color.BLUE);
									    snackbar.show(); 
								
							}
						} catch (Exception ei) {
							
							// Any failure while resolving or starting the viewer ends in this
							// single toast.
							Toast.makeText(getActivity(), "Unable to open this file.", Toast.LENGTH_LONG).show();
						
						}

					}
				}
				
			}
		}
		else if (adapter.getSelectedCount() > 0) {
			
			// The first click that follows a long click on the same row only clears the flag, so
			// the row that was just selected stays selected.
			if (firstClicked == true && firstPosition == position) {
				firstClicked = false;
			} else {
				firstClicked = false;
				// Toggles the clicked row; when this empties the selection, the action mode is
				// finished and long clicks are allowed again.
				adapter.toggleSelection(position);
				
				if (adapter.getSelectedCount() == 0) {
					getListView().setLongClickable(true);
					mActionMode.finish();
				} else {
					if(mActionMode!=null){
					// Updates the title to the count, for example "2 selected".
					mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");}
					}
			}
			
		}
	}

	private void onListItemSelect(int position) {
		// Marks the row as selected in the adapter; getSelectedCount then counts it.
		adapter.setSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0 ? true: false;
		
		// The null check makes sure only one action mode is started, however many rows are added
		// afterwards.
		if (hasCheckedItems && mActionMode == null){
			// there are some selected items, start the actionMode
			mActionMode = getActivity().startActionMode(new ActionModeCallback());
		}
		
		else if (!hasCheckedItems && mActionMode != null) {
			// there no selected items, finish the actionMode
			mActionMode.finish();
		}

		if (mActionMode != null){
			mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
		}
	}

	/**
	 * Finds a lowercase extension that keeps its leading dot, or null when there is no dot. Any
	 * query part is cut off first, and the extension is then cut at "%" or "/". For example,
	 * "a/Photo.JPG?x=1" gives ".jpg", and "/dir.v2/file" gives ".v2" because the last dot falls
	 * inside a folder name.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}
       
	// message receiver
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	
			// A notification broadcast carries one message as a JSON string in the "msg" extra.
			if (intent.getAction().equals("com.zalvaria.wnotify.notification")) {
		
	
			String sendrid = "";
			String dmsg = "";
			String stime = "";
			String refno = "";
			String msgtype = "";
			String category = "";
			String Msg = intent.getStringExtra("msg");
		if(Msg!=null){
		
			// If a required key is missing, the empty catch keeps whatever fields were read before
			// it, and the message is still added.
			try{
				JSONObject msgObj = new JSONObject(Msg);
				sendrid = msgObj.getString("SenderID");
				dmsg =msgObj.getString("Message");
				stime =msgObj.getString("MsgTime");
				refno =msgObj.getString("RefNo");
				
				
				if(msgObj.has("Group")){
				 category =msgObj.getString("Group");
				}
				
				// A message without MsgType is treated as type "1".
				if(msgObj.has("MsgType")){
					 msgtype = msgObj.getString("MsgType");
					}
				else{msgtype ="1";}	
			   }
			   catch(JSONException je){
				
			   }
	
				
					// The extra is removed after it has been read.
					intent.removeExtra("msg");
					// The sound plays for every parsed notification, including ones filtered out
					// below.
					notifySound();
					
			// Only messages whose group matches Props.selectedGroup, or that have no group, are shown in
			// this list.
			if (category.equalsIgnoreCase(Props.selectedGroup) || category.equalsIgnoreCase("")) {
					// New messages are added with left set to false and then scrolled into view.
					addItems_msg(false, dmsg, sendrid, stime,refno,msgtype);
					getListView().setSelection(adapter.getCount() - 1);
				}
			

		} }
			else if(intent.getAction().equals("com.zalvaria.wnotify.refresh")){
					
			notifySound();
			 adapter.notifyDataSetChanged();
					
			 getListView().setSelection(adapter.getCount() - 1);
				}
	}
	};

	
	/**
	 * Plays the default notification sound; any failure, such as no ringtone being available, is
	 * silently ignored.
	 */
	private void notifySound() {
		
	
		try {
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
			Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(),sound);
			r.play();
			
		} catch (Exception e) {
		}
	}
 

	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// keep the bound service and its XMPP connection
			services = ((PushMnotifyService.MyBinder) binder).getService();
			connection = services.getconnection();
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {

			connection = null;
			services = null;

		}
	};


	/**
	 * Returns true as soon as any network reports CONNECTED; it returns false when the
	 * ConnectivityManager or its network list is null.
	 */
	public boolean isOnline(Context context) {
		boolean connected = false;
	
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
		NetworkInfo[] info = cm.getAllNetworkInfo();
	
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					
					
					connected = true;
					break;
				}
			
			}
		}

	}
	
	return connected;
}



	@Override
	public void onResume() {
	
		// One receiver is registered under two filters; the single unregisterReceiver in onPause
		// removes both.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("com.zalvaria.wnotify.notification"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("com.zalvaria.wnotify.refresh"));
		// Binds through the application context with BIND_AUTO_CREATE, so onPause has to unbind
		// through that same context.
		getActivity()
				.getApplicationContext()
				.bindService(
						new Intent(getActivity(), PushMnotifyService.class),
						mConnection, Context.BIND_AUTO_CREATE);
		
		super.onResume();
		
		TrackUI.activityResumed();
		
  }

	@Override
	public void onPause() {
	
		super.onPause();	
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		// Each resume binds again, so each pause releases that binding.
		getActivity().getApplicationContext().unbindService(mConnection);
		TrackUI.activityPaused();
	}

	/**
	 * Scans the running services for this service class running in the process named after the
	 * package.
	 */
	private boolean isMyServiceRunning() {
		
		ActivityManager manager = (ActivityManager) getActivity().getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (PushMnotifyService.class.getName().equals(
					service.service.getClassName())
					&& service.process.equals(getActivity().getApplicationContext()
							.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats the raw time with timeFrmt before creating the ChatMessage, then redraws the list.
	 */
	private void addItems_msg(boolean left, String msg, String senderid,
			String time, String refno, String msgtype) {

		String newDateString = timeFrmt(time);

		adapter.add(new ChatMessage(left, msg, senderid, newDateString, refno,msgtype));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss.SSS" and counts whole days back from 23:59:59 today. For
	 * example, a message at 10:00 today is about 14 hours back, which gives 0 and "Today, 10:00
	 * AM". Yesterday at 10:00 gives 1 and "Yesterday, 10:00 AM". Two days back shows the weekday,
	 * and three or more shows the date. Text that cannot be parsed gives an empty string.
	 */
	public String timeFrmt(String time) {
		String oldDateString = time;
		String newDateString = "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		try {
			Date d = sdf.parse(oldDateString);
			Date current = new Date();
			current.setHours(23);
			current.setMinutes(59);
			current.setSeconds(59);
			// Integer division drops partial days, so anything less than 24 hours before the end
			// of today counts as 0.
			long diffDays = (current.getTime() - d.getTime())/ (24 * 60 * 60 * 1000);
			if (diffDays == 0) {
				sdf.applyPattern("'Today', h:mm a");
			} else if (diffDays == 1) {
				sdf.applyPattern("'Yesterday', h:mm a");
			} else if (diffDays < 3) {
				sdf.applyPattern("EEE, h:mm a");
			} else {
				sdf.applyPattern("dd-MMM-yyyy");
			}
			newDateString = sdf.format(d);
		} catch (Exception e) {

		}

		return newDateString;

	}

	/**
	 * Runs ProcessLoad and waits on this thread for its list; the items reach the adapter in
	 * ProcessLoad.onPostExecute, and the list here only sets the returned flag. If anything fails,
	 * the list stays empty and the result is false.
	 */
	private boolean initialLoading() {
		List<ChatMessage> loaded_items = new ArrayList<ChatMessage>();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loaded_items = new ProcessLoad().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR).get();
			} 
			else {
				loaded_items = new ProcessLoad().execute().get();
			}
		} catch (Exception e) {
		
		}
		// Cancels every notification this app has posted, because the messages are now listed
		// here.
		NotificationManager mnotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    mnotificationManager.cancelAll();
		return !loaded_items.isEmpty();

	}

	/**
	 * Asks for confirmation, then removes the toRemove items from the adapter and deletes their
	 * reference numbers in the background. If building the dialog throws, the catch deletes
	 * without asking.
	 */
	public void clearMessages() {
		try {

			DialogInterface.OnClickListener cdialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The confirmed removal uses the lists filled by the Delete action, not
						// the adapter's selection, which is cleared as soon as the action mode
						// finishes.
						for (ChatMessage cm : toRemove) {
						
							adapter.remove(cm);
						}
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new ProcessDelete().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new ProcessDelete().execute();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The count shown is read while the dialog is built, before the Delete action finishes
			// the mode and clears the selection.
			builder.setMessage("Are you sure to Delete " + adapter.getSelectedCount() + " Message(s)?").setPositiveButton("OK", cdialogClickListener).setNegativeButton("Cancel", cdialogClickListener).show();
		} catch (Exception e) {
			for (ChatMessage cm : toRemove) {
				adapter.remove(cm);
			
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessDelete().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessDelete().execute();
			}

		}
	}
     

	/**
	 * Deletes each reference number from the database off the main thread; isdeleted holds only
	 * the result of the last delMsg call.
	 */
	private class ProcessDelete extends AsyncTask<String, String, Boolean> {
		List<String> iref;
		boolean isdeleted = false;

		protected void onPreExecute() {
			super.onPreExecute();
			// A copy, so a later Delete refilling delete_refno does not change this run.
			iref = new ArrayList<String>(delete_refno);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			publishProgress("Please Wait...");
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
		// A null list returns false without opening any deletes.
		if (iref == null) {
				return isdeleted;
			} else {
				for (String rfno : iref) {
					isdeleted = db.delMsg(rfno);
				}
			}
			return isdeleted;
		}

		protected void onPostExecute(Boolean isdeleted) {
			if (isdeleted) {
			}
		}

		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
		}
	}

	/**
	 * Reads every stored message in the background, then adds them to the adapter on the main
	 * thread.
	 */
	private class ProcessLoad extends AsyncTask<String, String, List<ChatMessage>> {
		private ProgressDialog lDialog;
		String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			msg = "Getting Messages..";
		
		}

		@Override
		protected List<ChatMessage> doInBackground(String... args) {
			publishProgress("Please Wait...");
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
		
			List<ChatMessage> msgs = db.getMessages();
			return msgs;
		}

		@Override
		protected void onPostExecute(List<ChatMessage> msgs) {
		
			// An empty database only shows a toast and leaves the list empty.
			if (msgs.isEmpty()) {
				Toast.makeText(getActivity(), "No New Notifications",Toast.LENGTH_SHORT).show();
			} 
			else {
				adapter.addAll(msgs);
				adapter.notifyDataSetChanged();
				getListView().setSelection(adapter.getCount() - 1);
				// Resets the shared unread count and inbox in TrackUI, because all messages are
				// now on screen.
				TrackUI.numMessages = 0;
				TrackUI.inbox.clear();
			

			}
		}

		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
		}
	}

	/**
	 * Runs the multi-select action mode. Its menu ids run from MENU_ALL to MENU_ALL + 5, which is
	 * 124 to 129.
	 */
	private class ActionModeCallback implements
			ActionMode.Callback {

		Menu dmenu;
		/**
		 * Read once when the callback is created; it holds the option names that may be shown.
		 */
		String options_default = Props.mnotify_list_options;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		
			try{
				// Hides the app bar while the action mode is up; onDestroyActionMode shows it
				// again.
				if (getActivity() instanceof AppCompatActivity) {
					((AppCompatActivity) getActivity()).getSupportActionBar().hide();
				}
				else if(getActivity() instanceof AppCompatActivity){
					
				((AppCompatActivity) getActivity()).getSupportActionBar().hide();}
				}
				catch(Exception e){}
			menu.add(0, MENU_ALL, 0, "ALL");
			menu.add(0, MENU_ALL + 1, 0, "UNSELECT ALL");
			menu.add(0, MENU_ALL + 2, 0, "Delete");
			menu.add(0, MENU_ALL + 3, 0, "Copy");
			menu.add(0, MENU_ALL + 4, 0, "Reply");
			menu.add(0, MENU_ALL + 5, 0, "Forward");
			
			// Kept so onActionItemClicked can switch between the ALL and UNSELECT ALL items.
			dmenu = menu;

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)

		{
			// Copy and Forward are hidden when the adapter's selected item is of type "12". After
			// that, any option whose name is not in Props.mnotify_list_options is hidden, using a
			// substring match.
			MenuItem icopy = menu.findItem(MENU_ALL + 3);
			MenuItem ireply = menu.findItem(MENU_ALL + 4);
			MenuItem iforward = menu.findItem(MENU_ALL + 5);
		
			if(adapter.getSelectedItem().getMsgType().equals("12"))
			{
				icopy.setVisible(false);
				iforward.setVisible(false);
				ireply.setVisible(true);
			}
			
			if (!options_default.contains("Copy"))
				icopy.setVisible(false);
	
			if (!options_default.contains("Reply"))
				ireply.setVisible(false);

			if (!options_default.contains("Forward"))
				iforward.setVisible(false);
		return false;
		}
		

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled;
			int menu_select_all = MENU_ALL;
			int menu_deselect = MENU_ALL + 1;
			int menu_delete = MENU_ALL + 2;
			int menu_copy = MENU_ALL + 3;
			int menu_reply = MENU_ALL + 4;
			int menu_forward = MENU_ALL + 5;

			
			// Select all hides ALL and shows UNSELECT ALL; the two items swap back on deselect.
			if (item.getItemId() == menu_select_all) {
				selectAll();
				item.setVisible(false);
				MenuItem ditem3 = dmenu.findItem(menu_deselect);

				if (ditem3 != null)
					ditem3.setVisible(true);

				handled = true;
			}

			else if (item.getItemId() == menu_deselect) {
				// Deselecting also finishes the mode, because no rows remain selected.
				deselectAll();
				item.setVisible(false);
				MenuItem ditem4 = dmenu.findItem(menu_select_all);
				if (ditem4 != null)
					ditem4.setVisible(true);
				mode.finish();
				handled = true;
				
			}

			else if (item.getItemId() == menu_delete) {
				try {
					
					
					
					// Empties both lists so they hold only this Delete's picks.
					if (delete_refno != null) {
						if (delete_refno.size() != 0) delete_refno.clear();}
					if (toRemove != null) {
						if (toRemove.size() != 0) toRemove.clear(); }
					SparseBooleanArray selected = adapter.getSelectedIds();
					// Walks the selection from the last key down and takes only the entries whose
					// value is true.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						
						if (selected.valueAt(i)) {
							ChatMessage selectedItem = adapter.getItem(selected.keyAt(i));
							String rfno = adapter.getRefNo(selected.keyAt(i));
							try {
								delete_refno.add(rfno);
								toRemove.add(selectedItem);
							} catch (Exception e) {
							}
						}
					}

					// Shows the confirmation dialog and returns right away; mode.finish then
					// clears the adapter's selection, while toRemove and delete_refno keep the
					// picks.
					clearMessages();
				} catch (Exception eti) {
					Toast.makeText(getActivity().getApplicationContext(), "Error:"+ Log.getStackTraceString(eti), Toast.LENGTH_LONG).show();
				}

				mode.finish();
				handled = true;
			}
			else if (item.getItemId() == menu_copy) {
				
				// Copy works only on type "1"; returning early leaves the action mode open.
				if (!adapter.getSelectedItem().getMsgType().equals("1")){
					Toast.makeText(getActivity(), "Invalid Option", Toast.LENGTH_LONG).show();
					return true;
				}
					
					
				
				
				String copied = "";
				int it_selected = adapter.getSelectedCount();
				// With more than one row selected, only a toast is shown and the mode stays open
				// so the user can narrow the selection.
				if (it_selected > 1) {
					Toast.makeText(getActivity(),"Select Excactly 1 item to copy.", Toast.LENGTH_LONG).show();
					handled = true;
				} else {
					SparseBooleanArray cselected = adapter.getSelectedIds();
					ChatMessage selectedItem = adapter.getItem(cselected.keyAt(0));
					copied = selectedItem.getComment();
					// Type "5" comments are stored as hex and decoded as UTF-8, so "4869" becomes
					// "Hi". If decoding fails, the raw text is copied.
					if (selectedItem.getMsgType().equalsIgnoreCase("5")) {
						try {
							byte[] bytes = Hex.decodeHex(copied.toCharArray());
							copied = new String(bytes, "UTF-8");
						} catch (Exception ex) {
						}
					}
					try {
						// Before API 11 only the older text ClipboardManager exists.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getApplicationContext()
									
									.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(copied);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getApplicationContext()
									
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("mNotify text",copied);
							clipboard.setPrimaryClip(clip);
						}

						Toast.makeText(getActivity(),"Message copied to clipboard.", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(getActivity(),"Message cannot be copied.", Toast.LENGTH_SHORT).show();
					}
			
					mode.finish();
					handled = true;
				}

			} 

			else if (item.getItemId() == menu_reply) {
				
				int re_selected = adapter.getSelectedCount();
		
				
				
				if (re_selected > 1) {
			
					Toast.makeText(getActivity(),"Select Exactly one Message to reply", Toast.LENGTH_LONG).show();
					handled = true;
				} else {
					
				
					SparseBooleanArray cselected = adapter.getSelectedIds();
					ChatMessage selectedItem = adapter.getItem(cselected.keyAt(0));
					// Messages of type "0" cannot be replied to; the mode closes with a toast.
					if (selectedItem.getMsgType().equals("0")) {
						Toast.makeText(getActivity(), "Invalid option", Toast.LENGTH_SHORT).show();
						mode.finish();
						handled = true;
					

					
					} else {
						String senderid = selectedItem.getSid();
						String refid = selectedItem.refno;
					
						FragmentManager fm = getActivity().getSupportFragmentManager();
					
						// The reply dialog receives the sender id and reference number of the
						// selected message.
						ComposePullFragment add = new ComposePullFragment(senderid,refid);
					
						add.show(fm, "Reply");

						mode.finish();
				
						handled = true;
					
					}

				}

			} 

			else if (item.getItemId() == menu_forward) {
				
				// Type "12" messages cannot be forwarded.
				if (adapter.getSelectedItem().getMsgType().equals("12")){
					Toast.makeText(getActivity(), "Invalid Option", Toast.LENGTH_LONG).show();
					return true;
				}
					
				
				String copied = "";
				int fwd_selected = adapter.getSelectedCount();
				if (fwd_selected > 1) {
					Toast.makeText(getActivity(),"Select Excactly 1 item to forward.", Toast.LENGTH_LONG).show();
					handled = true;
				} else {
					SparseBooleanArray fselected = adapter.getSelectedIds();
					ChatMessage selectedItem = adapter.getItem(fselected.keyAt(0));
					copied = selectedItem.getComment();
					if (selectedItem.getMsgType().equalsIgnoreCase("5")) {
						try {
							byte[] bytes = Hex.decodeHex(copied.toCharArray());
							copied = new String(bytes, "UTF-8");
						} catch (Exception ex) {
						}
					}
					try {
						// Opens an SMS composer with the message text already filled in, then
						// closes the hosting activity.
						String uri = "smsto:";
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse(uri));
						sendIntent.putExtra("sms_body", copied);
						sendIntent.putExtra("compose_mode", true);
						getActivity().startActivity(sendIntent);
						getActivity().finish();
					} catch (Exception e) { }
					mode.finish();
					handled = true;
				}
			} 

			else {
				handled = false;
			}
			return handled;
		}

	
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the adapter's selection and nulls mActionMode, so the next long click can
			// start a new mode.
			adapter.removeSelection();
			mActionMode = null;

			try{
				if (getActivity() instanceof AppCompatActivity) {
					   ((AppCompatActivity) getActivity()).getSupportActionBar().show();
				}
				else if(getActivity() instanceof AppCompatActivity){
					
				    ((AppCompatActivity) getActivity()).getSupportActionBar().show();}
				}
				catch(Exception e){}
		}

		/**
		 * Marks every row in the adapter; the title then shows the total row count.
		 */
		private void selectAll() {
			int lim = adapter.getCount();
			for (int i = 0; i < lim; i++) {
				adapter.setSelection(i);
			}
			mActionMode.setTitle(String.valueOf(adapter.getCount()) + " selected");
		}

		private void deselectAll() {
			adapter.removeSelection();
		}
	}
	
	/**
	 * Finds the value of the field resField in the nested class R$resClass of the app's package,
	 * through reflection. For example, "layout" and "mnotify_listitem_discuss" read that field
	 * from R$layout. If the lookup fails, it shows a toast and returns -1.
	 */
	private int getResourceValue(String resClass, String resField) {
	int value = -1;
	try {
		Class<?> innerClass = Class.forName(getActivity()
		.getApplicationContext().getPackageName() + ".R$" + resClass);
		Field xField = innerClass.getDeclaredField(resField);
		xField.setAccessible(true);
		Object innerInstance = innerClass.newInstance();
		value = (Integer) xField.get(innerInstance);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "No Resource Found Named "
		+ resField + " in res/" + resClass + " Folder",
		Toast.LENGTH_LONG).show();
		}
		return value;
	}



	/**
	 * Request code that onRequestPermissionsResult matches to recognise this request.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1118;
	/**
	 * Base id for the action mode menu items; the other five items use the next five ids.
	 */
	private int MENU_ALL = 124;

	/**
	 * Collects the four permissions that are not yet granted. For permissions where no rationale
	 * is due, a label is also collected and shown in an OK/Cancel dialog before asking; if there
	 * are no labels, it asks right away. For example, storage denied with no rationale gives
	 * "Please Allow access to Store to SD Card".
	 */
	private void checkAccessRights() {
		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();

		if (!addPermission(permissionsList, Manifest.permission.INTERNET)) {
			permissionsNeeded.add("Access Internet");
		}
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_NETWORK_STATE)) {
			permissionsNeeded.add("Connectivity Type");
		}
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
			permissionsNeeded.add("Getting Unique Id");
		}
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionsNeeded.add("Store to SD Card");
		}

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				String message = "Please Allow access to "
						+ permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);
				showMessageOKCancel(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

									// The fragment's requestPermissions sends the answer to this
									// fragment's onRequestPermissionsResult.
									requestPermissions(
												permissionsList
														.toArray(new String[permissionsList
																.size()]),
												REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							

							}
						});
				return;
			} 
			else {
				requestPermissions(
						permissionsList.toArray(new String[permissionsList.size()]),
						REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
				return;
			}
		}

	}

	/**
	 * Cancel only closes the dialog, and no permission request is made.
	 */
	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		try{
		new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setMessage(message).setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
		}
		catch(Exception e){}
	}

	private boolean addPermission(List<String> permissionsList,
			String permission) {
		// Every permission that is not granted is added to the request list. The method returns
		// false only when no rationale is due, which makes that permission get a label in the
		// dialog.
		if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(), permission))
				return false;
		}
		return true;
	}


	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
			// All four permissions start as granted, so any that were not part of this request
			// count as granted; the results returned then overwrite them.
			Map<String, Integer> perms = new HashMap<String, Integer>();

			perms.put(Manifest.permission.INTERNET,
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.ACCESS_NETWORK_STATE,
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE,
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);

			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);

			// A denied permission among the four shows a toast. An empty result, as when the
			// request is cancelled, leaves all four granted and shows nothing.
			if (perms.get(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		
		{
				Toast.makeText(getActivity(),
						"Some Permissions needed to receive Notifications.",
						Toast.LENGTH_LONG).show();
				
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	
}
