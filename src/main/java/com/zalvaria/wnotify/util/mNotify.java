/*
 * Connects the app to its registration server and its push service. Both registerUser overloads
 * check connectivity and the number, build a URL-encoded form, and run it on an AsyncTask whose
 * get() blocks the caller, so they behave as synchronous calls. On an "S" or "AR" answer they save
 * the device id and number in SharedPreferences and restart PushMnotifyService. activatemNotify
 * and deActivatemNotify read those saved values back and send activate=y or n, and a confirmed
 * deactivation stops the service. registerReceivers starts or stops the service on boot and
 * connectivity broadcasts, and sendMessage stores an outgoing message and broadcasts it to the
 * app's own receivers.
 */
package com.zalvaria.wnotify.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvaria.wnotify.deviceprop.DeviceID;
import com.zalvaria.wnotify.log.LogConfig;
import com.zalvaria.wnotify.service.PushMnotifyService;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class mNotify {

	/**
	 * Used for preferences, system services, starting services and the database.
	 */
	private Context mContext;
	/**
	 * Assigned inside the background tasks before each request.
	 */
	private HitUrl hit;
	/**
	 * The preferences file that all methods share; the two key constants below name the stored
	 * device id and number.
	 */
	public static final String MyPREFERENCES = "MeruAppPrefs" ;
    public static final String Dev_id = "deviceId";
    public static final String mobno = "mobileNo";  
    /**
     * Each public method reassigns this before it reads or writes preferences.
     */
    SharedPreferences meru_settings;
    
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 476;
    private static final Logger log = LogConfig.getLogger(mNotify.class);
    
	/**
	 * Keeps the context; no other setup is done.
	 */
	public mNotify (Context context) {
		mContext = context;
		
		
	}


	
	/**
	 * Registers the mobile number with the server. The server answers
	 * "S" or "AR" on success; then the credentials are saved and the
	 * push service is (re)started.
	 */
	
	public String registerUser(String mobileno)   {
		 	 // Returns "No Internet Connection", "Invalid mobile number", Props.KEY_NONE on a
		 	 // server refusal or error, or Props.KEY_NEW on success.
		 	 log.info("register User call");
			 String message = Props.KEY_NONE;
			 if(!isConnected()){
				  message = "No Internet Connection";
			  return message;
			    }  
			  meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
			  // Gets the device id from the raw argument, before the number is validated or
			  // prefixed.
			  String device_id = DeviceID.getID(mContext, mobileno);
			  String app_id = Props.mnotify_app_id;
           
			  String resValue = "false";
			
			  // "\\d+" rejects null, empty, spaces and signs; for example "+919876543210" is
			  // refused.
			  if( mobileno == null || !mobileno.matches("\\d+")){
				  message = "Invalid mobile number";
				  return message;
			  }
			  if( mobileno.length()==10){
 				 final StringBuilder sb = new StringBuilder();
 				 sb.append("91");
 				 sb.append(mobileno);
 			     mobileno = sb.toString();
 		        }
			    // Multi-line device description sent as DevDetails.
			    String warnmsg = "VERSION.SDK.NUMBER : "+Build.VERSION.SDK_INT+"\n"
						+"MANUFACTURER : "+Build.MANUFACTURER+"\n"
						+"MODEL : "+Build.MODEL+"\n"
						+"BRAND : "+Build.BRAND+"\n"
						+"PRODUCT : "+Build.PRODUCT;
				
				StringBuilder parambuilder = new StringBuilder();
	   			
	   			// If an encode call throws, the parameters appended so far are still sent.
	   			try {
	   			parambuilder.append("mobileno" + "=" +URLEncoder.encode(mobileno, "UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("DevID" + "=" +URLEncoder.encode(device_id,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("AppID" + "=" +URLEncoder.encode(app_id,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("DevDetails" + "=" +URLEncoder.encode(warnmsg,"UTF-8"));
	   			
	   		


	   			} catch (Exception e) {
	   				log.debug("Exception:" + e.getMessage());
	   			}
	  			// Example:
	  			// "mobileno=919876543210&DevID=...&AppID=...&DevDetails=VERSION.SDK.NUMBER+%3A+...";
	  			// URLEncoder turns spaces into "+", ":" into %3A and newlines into %0A.
	  			String parameters = parambuilder.toString();
			  try {
					// get() blocks the calling thread until doInBackground returns; any exception
					// is swallowed and resValue stays "false", which counts as failure.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						resValue = new ProcessNetworkCall(parameters,device_id, mobileno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		
					} else {
						resValue = new ProcessNetworkCall(parameters,device_id, mobileno).execute().get();
					}
				} catch (Exception e1) {
					
				}
			  
			   
			  // Only the exact answers "S" and "AR" count as success; the task trims the server
			  // reply first.
			  if( resValue.equals("S")  || resValue.equals("AR")){
			   log.info("registered User with result:"+resValue);	  
				 log.info("Save Credentials");
				 SharedPreferences.Editor meru_editor = meru_settings.edit();
	    		 meru_editor.putString(Dev_id, device_id);
	    		 meru_editor.putString(mobno, mobileno);
	    		 // commit writes the values synchronously, before the service is started.
	    		 meru_editor.commit();
	    		 
	    		
	    		 
	    		 try{
	    			 log.info("Start PushMnotifyService");
		    		 Intent mintent = new Intent(mContext,PushMnotifyService.class);
		    		 // Stopping a running instance first makes the start below a restart.
		    		 if(isMyServiceRunning()){
		    			 mContext.stopService(mintent);
		    		 }
		    		 mContext.startService(mintent);
		    		 log.info("Started PushMnotifyService");
		    		 
	    		 }catch (Exception se) {
	    		    log.error("Exception on starting service::"+Log.getStackTraceString(se));
	    		    
	    		 }
	    		 message = Props.KEY_NEW;
	    		
					} else {
						log.info("register failed User with result:"+resValue);
						message = Props.KEY_NONE;
					} 
			  return message;
		}
	/**
	 * Stores the group in the shared Props.selectedGroup field and returns it unchanged.
	 */
	public String getGroup(String grp){
		
		 log.info("getGroup User call "+grp);
		  
		 // The group is kept in the shared Props.selectedGroup and echoed back.
		 Props.selectedGroup = grp;
		     
		    return Props.selectedGroup;
		    
	}

	/**
	 * Registers the mobile number together with city, name and
	 * registration type. The server answers "S" or "AR" on success.
	 */
	
	public String registerUser(String mobileno, String city, String name, String type)   {
		 	 // Same flow and return values as the one-argument overload, with City, Name and rtype
		 	 // added to the form.
		 	 log.info("register User call");
			 String message = Props.KEY_NONE;
			 if(!isConnected()){
				  message = "No Internet Connection";
			  return message;
			    }  
			  meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
			  String device_id = DeviceID.getID(mContext, mobileno);
			  String app_id = Props.mnotify_app_id;
        
		  
			  String resValue = "false";
			
			  if( mobileno == null || !mobileno.matches("\\d+")){
				  message = "Invalid mobile number";
				  return message;
			  }
		
			  
			 
			  if( mobileno.length()==10){
 				 final StringBuilder sb = new StringBuilder();
 				 sb.append("91");
 				 sb.append(mobileno);
 			     mobileno = sb.toString();
 		        }
			    String warnmsg = "VERSION.SDK.NUMBER : "+Build.VERSION.SDK_INT+"\n"
						+"MANUFACTURER : "+Build.MANUFACTURER+"\n"
						+"MODEL : "+Build.MODEL+"\n"
						+"BRAND : "+Build.BRAND+"\n"
						+"PRODUCT : "+Build.PRODUCT;
				
				StringBuilder parambuilder = new StringBuilder();
	   			
	   			try {
	   			parambuilder.append("mobileno" + "=" +URLEncoder.encode(mobileno, "UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("DevID" + "=" +URLEncoder.encode(device_id,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("AppID" + "=" +URLEncoder.encode(app_id,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("DevDetails" + "=" +URLEncoder.encode(warnmsg,"UTF-8"));
	   			parambuilder.append("&");
	   			// A null city, name or type makes encode throw; the request then goes out without
	   			// that field and those after it.
	   			parambuilder.append("City" + "=" +URLEncoder.encode(city,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("Name" + "=" +URLEncoder.encode(name,"UTF-8"));
	   			parambuilder.append("&");
	   			parambuilder.append("rtype" + "=" +URLEncoder.encode(type,"UTF-8"));
	   			
	   		


	   			} catch (Exception e) {
	   				log.debug("Exception:" + e.getMessage());
	   			}
	  			String parameters = parambuilder.toString();
			  try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						resValue = new ProcessNetworkCall(parameters,device_id, mobileno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		
					} else {
						resValue = new ProcessNetworkCall(parameters,device_id, mobileno).execute().get();
					}
				} catch (Exception e1) {
					
				}
			  
			   
			  if( resValue.equals("S")  || resValue.equals("AR")){
			   log.info("registered User with result:"+resValue);	  
				 log.info("Save Credentials");
				 SharedPreferences.Editor meru_editor = meru_settings.edit();
	    		 meru_editor.putString(Dev_id, device_id);
	    		 meru_editor.putString(mobno, mobileno);
	    		 meru_editor.commit();
	    		 
	    		
	    		 
	    		 try{
	    			 log.info("Start PushMnotifyService");
		    		 Intent mintent = new Intent(mContext,PushMnotifyService.class);
		    		 if(isMyServiceRunning()){
		    			 mContext.stopService(mintent);
		    		 }
		    		 mContext.startService(mintent);
		    		 log.info("Started PushMnotifyService");
		    		 
	    		 }catch (Exception se) {
	    		    log.error("Exception on starting service::"+Log.getStackTraceString(se));
	    		    
	    		 }
	    		 message = Props.KEY_NEW;
	    		
					} else {
						log.info("register failed User with result:"+resValue);
						message = Props.KEY_NONE;
					} 
			  return message;
		}
	
	/**
	 * Returns false when offline or when the request fails; otherwise it returns the server's
	 * boolean.
	 */
	public boolean activatemNotify(){
		log.debug("Calling activateUser Method..");
	
		boolean actv = false;
		if(!isConnected()){
			actv = false;	
			return actv;
		  }
		
		meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		// Defaults to "" when nothing was registered, so empty values are sent.
		String device_id = meru_settings.getString(Dev_id, "");
		String mobileno = meru_settings.getString(mobno, "");
		String app_id = Props.mnotify_app_id;
		
		
		
		// registerUser already stores the prefixed number, so only a 10-digit stored value is
		// changed here.
		if( mobileno.length()==10){
			 final StringBuilder sb = new StringBuilder();
			 sb.append("91");
			 sb.append(mobileno);
		     mobileno = sb.toString();
	        }
		
		StringBuilder parambuilder = new StringBuilder();
		
		try {
			parambuilder.append("mobileno" + "=" +URLEncoder.encode(mobileno, "UTF-8"));
			parambuilder.append("&");
			parambuilder.append("DevID" + "=" +URLEncoder.encode(device_id,"UTF-8"));
			parambuilder.append("&");
			parambuilder.append("activate" + "=" +URLEncoder.encode("y","UTF-8"));
			parambuilder.append("&");
			parambuilder.append("AppID" + "=" +URLEncoder.encode(app_id,"UTF-8"));
		} catch (Exception e) {
			log.debug("Exception:" + e.getMessage());
		}
		String params = parambuilder.toString();
		log.debug("Parameters:" + params);
		
			// Blocks on get(); an exception is logged and actv stays false.
			try {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					actv = new ProcessAct(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
				else
				actv =  new ProcessAct(params).execute().get();	
				} catch (Exception ex) {
					log.error("Error on Messages Loading:" + ex.getMessage());
				}
				log.debug("Activated again? :"+actv);
		
			
		return actv;
		}
	
	/**
	 * Same as activatemNotify but sends activate=n; ProcessAct.onPostExecute looks for that text
	 * to stop the service.
	 */
	public boolean deActivatemNotify(){
		log.debug("Calling deActivateUser Method..");
	
		boolean actv = false;
		if(!isConnected()){
			actv = false;	
			return actv;
		  }
		
		meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		String device_id = meru_settings.getString(Dev_id, "");
		String mobileno = meru_settings.getString(mobno, "");
		String app_id = Props.mnotify_app_id;
		
		
		
		if( mobileno.length()==10){
			 final StringBuilder sb = new StringBuilder();
			 sb.append("91");
			 sb.append(mobileno);
		     mobileno = sb.toString();
	        }
		
		StringBuilder parambuilder = new StringBuilder();
		
		try {
			parambuilder.append("mobileno" + "=" +URLEncoder.encode(mobileno, "UTF-8"));
			parambuilder.append("&");
			parambuilder.append("DevID" + "=" +URLEncoder.encode(device_id,"UTF-8"));
			parambuilder.append("&");
			parambuilder.append("activate" + "=" +URLEncoder.encode("n","UTF-8"));
			parambuilder.append("&");
			parambuilder.append("AppID" + "=" +URLEncoder.encode(app_id,"UTF-8"));
		} catch (Exception e) {
			log.debug("Exception:" + e.getMessage());
		}
		String params = parambuilder.toString();
		log.debug("Parameters:" + params);
		
			try {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					actv = new ProcessAct(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
				else
				actv =  new ProcessAct(params).execute().get();	
				} catch (Exception ex) {
					
				}
				log.debug("DeActivated ? :"+actv);
		
			
		return actv;
		}
	
	/**
	 * Posts the registration form and returns the trimmed reply; device_id and mobilenum are
	 * stored but doInBackground does not read them.
	 */
	private class ProcessNetworkCall extends AsyncTask<String, String, String>{
		String params,device_id,mobilenum;
		public ProcessNetworkCall(String urlpars, String deviceId , String mobnum){
			this.params = urlpars;
			this.device_id=deviceId;
			this.mobilenum=mobnum;
		}
		@Override
		protected void onPreExecute()  {
		super.onPreExecute();	
		// Runs on the main thread and reassigns the outer preferences field.
		meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		
		}
		@Override
		protected String doInBackground(String... args) {
		     publishProgress("Please Wait...");
		     hit = HitUrl.getInstance();
             // The form is sent as the request parameters to Props.registerURL.
             String isRegistered = hit.getStringFromUrl(mContext, Props.registerURL, params);
            
			// Trimming lets a reply such as "S\n" compare equal to "S".
			return isRegistered.trim();
		}
		 @Override
		 protected void onPostExecute(String isRegistered)  {
			 log.info("onPostExecute"+isRegistered);
		 }
		 @Override
		    protected void onProgressUpdate(String... text) {
			 super.onPreExecute();
		 }
	  }
		 
	/**
	 * Posts an activation form to Props.activateURL and turns the reply into a boolean.
	 */
	private class ProcessAct extends AsyncTask<String,String,Boolean>{

		   String params;

		   public ProcessAct(String urlpars){	
		        this.params =urlpars;
		 }
		   @Override
		   protected void onPreExecute(){
		      super.onPreExecute();
		      }

		   @Override
		   protected Boolean doInBackground(String... args){
		          publishProgress("Please Wait...");
		          hit = HitUrl.getInstance();
		          boolean isActivated = hit.getBooleanFromUrl(mContext,Props.activateURL, params);
		          return isActivated;
		   }

		   @Override
		   protected void onPostExecute(Boolean isDeActivated){
		   		// A true answer to a deactivation (activate=n) stops the push service if it is
		   		// running. An activation leaves it running, and a false answer only logs.
		   		if (isDeActivated && params.contains("activate=n")){
		   			if(isMyServiceRunning()){
			          Intent darkcameraIntent = new Intent(mContext,PushMnotifyService.class);
			         
			          mContext.stopService(darkcameraIntent);
			          
		   			}
			         } 
		   		else {
		   			log.debug("This SIM is Not get locked from Receiving Messages");
		             
		             }
		}

		   @Override
		   protected void onProgressUpdate(String... text){
		    super.onPreExecute();
		   }	

		}
	
	
	/**
	 * Handles only boot and connectivity-change actions and ignores any other action.
	 */
	public void registerReceivers(Intent intent) {
		
		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ){

			 Intent sintent = new Intent(mContext,PushMnotifyService.class);
			 mContext.startService(sintent);
		}
		
	    else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ) {
			// Props.firstConnect makes the service start only once per regained connection. For
			// example, losing the network sets it to true and stops the service; reconnecting
			// starts the service and sets it to false; later broadcasts while online do nothing.
			if(isConnected()){
				if(Props.firstConnect){
					Intent sintent = new Intent(mContext,PushMnotifyService.class);
					 mContext.startService(sintent);
					 Props.firstConnect = false;
				}
		        
			}
			else {
				Props.firstConnect = true;
				Intent xintent = new Intent(mContext,PushMnotifyService.class);
				mContext.stopService(xintent);
			}
			
		}
		
	} 
  
  /**
   * Returns "No Internet Connection", "Success", or "Fail" when storing or broadcasting throws.
   */
  public String sendMessage(final String message)  {	
	  String status ="Fail";
	  if(!isConnected()){
		  status = "No Internet Connection";
	  return status;
	    }  
	 
	  
	  // Starts the push service if it is not already running, before the message is queued.
	  if(!isMyServiceRunning()){
	  		 Intent sintent = new Intent(mContext,PushMnotifyService.class);
			 mContext.startService(sintent); 
	     }
	 
	  final SimpleDateFormat sendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	  // Reference pattern: app_id, "-", sender, "-", then a 17-digit day-month-year-time stamp
	  // with milliseconds.
	  final SimpleDateFormat  reffmt = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
	  
	  meru_settings = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	  
	  String from = meru_settings.getString(mobno, "");
	  // Adds the same prefix as registration when the stored number has ten digits; an empty
	  // stored number gives a reference such as "APP--...".
	  if(from.length()==10){
		   from = "91"+from;
      }
	  String app_id = Props.mnotify_app_id;

	  Date now = new Date();
	  String stime = sendtime.format(now);
	  String refno = app_id+"-"+(from+"-")+reffmt.format(now);
	 
	  DatabaseHandler db = new DatabaseHandler(mContext);
	  try {
	   // The same timestamp fills both time fields, and the broadcast goes out only if the insert
	   // does not throw.
	   db.addMsg(refno, app_id, message, stime, stime, "0", "r");	
	   Intent send = new Intent(Props.pull_action);
		send.putExtra("to", app_id);
		send.putExtra("from", from);
		send.putExtra("text", message);
		send.putExtra("refno", refno);
	 
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(send);
	   status = "Success";  
	  }catch (Exception e) {
		
	}
	  return status;
  }	
  

  
  
	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or the
	 * list is missing.
	 */
	public boolean isConnected(){
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null)
		{
			NetworkInfo[] info = conMgr.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
		
  /**
   * Matches both the service class name and a process name equal to the package name, so an
   * instance running in another process is not counted.
   */
  public boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (PushMnotifyService.class.getName().equals(service.service.getClassName()) && service.process.equals(mContext.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
  
  	/**
  	 * Reads the value of a field from the app's generated R class through reflection; for example
  	 * ("drawable", "icon") reads R$drawable.icon, and a missing class or field gives -1.
  	 */
  	private int getResourceValue(Context context, String resClass, String resField)
      {
  		
  		
      	int value;
      	try
          {
              Class<?> clazz;
              clazz = Class.forName(context.getPackageName()+".R$"+resClass);
              Field field = clazz.getDeclaredField(resField);
              field.setAccessible(true);
              Object itemInstance;
				itemInstance = clazz.newInstance();		                
              log.info(""+field.get(itemInstance));
              value    	= (Integer)(field.get(itemInstance));
          }
          catch (Exception e)
          {   log.error(""+e);
              value    	= -1;        
          }
          return value;
      }
	
  


}
