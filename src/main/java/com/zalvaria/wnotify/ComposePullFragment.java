/*
 * Shows a dialog where the user types a reply to a given sender, sends it through a bound
 * PushMnotifyService and records it locally. The constructor stores the target and rfno in the
 * arguments, and onCreate restores them. onCreateView builds the layout in code and wires the
 * buttons, while onStart and onStop bind and unbind the service. The Send handler depends on the
 * ServiceConnection having run: connection is set only after mService is assigned, so a non-null
 * connection means mService can be called. A successful send writes a row through DatabaseHandler,
 * dismisses the dialog and broadcasts a refresh intent.
 */
package com.zalvaria.wnotify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.zalvaria.wnotify.service.PushMnotifyService;
import com.zalvaria.wnotify.util.DatabaseHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.jivesoftware.smack.XMPPConnection;

public class ComposePullFragment extends DialogFragment {
	private EditText mSendText;
	private String text, from;
	private String to;
	PushMnotifyService mService;
	boolean mBound = false;
	/**
	 * Starts empty, and is passed unchanged to sendPullMessage; it is separate from the refno
	 * built locally for the database row.
	 */
	private String rfno = "";
	/**
	 * Reused for each generated refno and cleared with setLength(0) before each build.
	 */
	StringBuilder sbb=new StringBuilder();
	/**
	 * Formats the send time that is stored in both time columns of the saved row.
	 */
	SimpleDateFormat sendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	SimpleDateFormat reffmt = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
	Random randomGenerator = new Random();
	private Toolbar toolbar;

	/**
	 * Set only in onServiceConnected and cleared on an unexpected disconnect; the Send handler
	 * treats null as not ready.
	 */
	private XMPPConnection connection;

	public static final String MyPREFERENCES = "MeruAppPrefs";
	public static final String mobno = "mobileNo";
	SharedPreferences sprefs;

	/**
	 * The system uses this constructor to re-create the fragment, and to and rfno then come back
	 * from the arguments in onCreate.
	 */
	public ComposePullFragment(){

	}

	/**
	 * to and rfno are also kept as the arguments, which the system hands back to the instance it
	 * rebuilds with the no-argument constructor after a rotation.
	 */
	public ComposePullFragment(String senderId, String refNo){
		this.to=senderId;
		this.rfno=refNo;
		Bundle args = new Bundle();
		args.putString("to", senderId);
		args.putString("rfno", refNo);
		setArguments(args);
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments overwrite the fields, so a re-created instance targets the same to and rfno as
		// the one first shown.
		if (getArguments() != null) {
			to = getArguments().getString("to");
			rfno = getArguments().getString("rfno");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle("Send Message");	 

		LinearLayout list_layout = new LinearLayout(getActivity());
		// 1 is LinearLayout.VERTICAL.
		list_layout.setOrientation(1);

		LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		list_layout.setLayoutParams(LLParams);

		RelativeLayout inner_layout= new RelativeLayout(getActivity());
		LayoutParams RLParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		inner_layout.setLayoutParams(RLParams);

		mSendText = new EditText(getActivity());
		// A fixed id lets the button row be placed BELOW the text field through a RelativeLayout
		// rule.
		mSendText.setId(456);
		mSendText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mSendText.setHint("Type a Message");
		mSendText.setTextColor(Color.parseColor("#8963D6"));
		LayoutParams editParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		editParams.setMargins(20, 20, 20, 20);
		mSendText.setLayoutParams(editParams);
		inner_layout.addView(mSendText);
		
		LinearLayout button_layout=new LinearLayout(getActivity());
		// 0 is horizontal; weightSum 2 with each button at weight 1 and width 0 splits the row
		// into equal halves.
		button_layout.setOrientation(0);
		button_layout.setWeightSum(2);
		LayoutParams buttonLParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		buttonLParams.setMargins(0, 0, 0, 20);
		buttonLParams.addRule(RelativeLayout.BELOW, mSendText.getId());
		buttonLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		button_layout.setLayoutParams(buttonLParams);
		
		Button close= new Button(getActivity());
		close.setText("Close");
		close.setTextColor(Color.parseColor("#8963D6"));
		LinearLayout.LayoutParams closeLParams=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
		closeLParams.setMargins(20, 0, 20, 0);
		closeLParams.weight=1;
		close.setLayoutParams(closeLParams);
		button_layout.addView(close);
		
		Button send= new Button(getActivity());
		send.setText("Send");
		send.setTextColor(Color.parseColor("#8963D6"));
		LinearLayout.LayoutParams sendLParams=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
		sendLParams.setMargins(20, 0, 20, 0);
		sendLParams.weight=1;
		send.setLayoutParams(sendLParams);
		button_layout.addView(send);
		
		inner_layout.addView(button_layout);
		list_layout.addView(inner_layout);
		View rootView = list_layout;


		sprefs = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE); 
		// Sender number from shared preferences, or an empty string when none is stored; it is
		// still used as from and as the refno prefix.
		from = sprefs.getString(mobno, "");

		/* Send message */
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				text = mSendText.getText().toString();

				// Checks run in order: recipient, then text, then service connection and network;
				// the first one that fails shows its toast, and nothing is sent.
				if(to!=null && !to.trim().equalsIgnoreCase("")){
					if(text!=null && !text.trim().equalsIgnoreCase("")){

						// A non-null connection means onServiceConnected has already assigned
						// mService, which guards the mService call; isOnline needs any network to
						// be CONNECTED.
						if(connection != null && isOnline(getActivity().getApplicationContext())){
							boolean sent = mService.sendPullMessage(to, from, text, rfno);
							if(sent){
								Date now = new Date();
								int randomInt = randomGenerator.nextInt(100000);
								String stime=sendtime.format(now);
								// The local refno has the form <from>-<ddMMyyyyHHmmssSSS>-<random
								// 0..99999>; when from is empty it starts with a dash.
								sbb.setLength(0);
								sbb.append(from+"-");
								sbb.append(reffmt.format(now));
								sbb.append("-"+String.valueOf(randomInt));
								String refno=sbb.toString();
								DatabaseHandler db=new DatabaseHandler(getActivity().getApplicationContext());
								try {
									// If saving throws, the handler returns before the toast,
									// dismiss and broadcast, although the message has already been
									// sent.
									db.addMsg(refno, to, text, stime, stime, "0", "r");
								} catch (Exception e) {
									return;
								}

								Toast.makeText(getActivity(), "Reply Sent Successfully ", Toast.LENGTH_SHORT).show();

								dismiss();

								/*Call broadcast to refresh messages screen*/
								Intent refresh = new Intent("com.zalvaria.wnotify.refresh");
								// Sent only on the success path after the row is stored, so
								// receivers reading the table see the new message.
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refresh);

							}else{
								Toast.makeText(getActivity(), "Couldn't reply to this notification..", Toast.LENGTH_SHORT).show();
							}



						}else{
							// The toast prints the string form of connection, which reads "null"
							// when the service is not yet connected or has died.
							Toast.makeText(getActivity(), "Check Data connectivity connection is "+String.valueOf(connection), Toast.LENGTH_SHORT).show();
						}

					}else{
						Toast.makeText(getActivity(), "Enter Message content ", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "Invalid to address", Toast.LENGTH_SHORT).show();
				}

			}
		});



		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});


		return rootView;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Bind to PushMnotifyService
		Intent intent = new Intent(getActivity(), PushMnotifyService.class);
		// bindService only reports whether the request was accepted; onServiceConnected runs
		// later, so a Send tapped before then finds connection null.
		mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			getActivity().unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}



	@Override
	public void onDetach() {
		super.onDetach();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to PushMnotifyService, cast the IBinder and get the service instance
			PushMnotifyService.MyBinder binder = (PushMnotifyService.MyBinder) service;
			mService = binder.getService();
			mBound = true;

			// Only the null state of connection is used in this class, as the readiness gate for
			// Send and in the connectivity toast.
			connection = mService.getconnection();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The system calls this only when the service dies unexpectedly, not on unbindService.
			// The binding stays registered (mBound), so onStop still releases it.
			connection = null;
		}
	};

	/**
	 * Returns true as soon as any reported network is CONNECTED, and false when the
	 * ConnectivityManager or its network list is null or when no network is connected.
	 */
	public boolean isOnline(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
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

	@SuppressWarnings({ "rawtypes" })
	private int getResourceValue(String resClass,String resField){

		Class allClass;
		int xField = -1;
		try {
			allClass = Class.forName(getActivity().getApplicationContext().getPackageName()+".R$"+resClass);

			Field xfield;
			xfield = allClass.getDeclaredField(resField);
			xfield.setAccessible(true);
			Object xobj = allClass.newInstance();
			xField = (Integer) xfield.get(xobj);
		} catch (Exception e) {
			xField = -1;
			Toast.makeText(getActivity(), "No Resource Found Named "+resField+" in res/"+resClass+" Folder", Toast.LENGTH_LONG).show();
		}

		return xField;
	}

}
