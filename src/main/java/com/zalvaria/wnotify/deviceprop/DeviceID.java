/*
 * Builds an identifier string from the Android ID, Props.mnotify_app_id, a device id and the given
 * mobile number. getID calls getDevcId, which prefers the TelephonyManager device id and otherwise
 * uses a random value persisted in shared preferences, so the result stays stable across calls on
 * one install.
 */
package com.zalvaria.wnotify.deviceprop;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalvaria.wnotify.util.Props;

import java.lang.reflect.Field;
import java.util.Random;

public class DeviceID {
	/**
	 * Holds the last value built by getID and is overwritten on each call.
	 */
	private static String ID = null;
	static Context context;
	
	public static String getID(Context context,String mobileNo){
		String APP_ID="" ;
		String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		String dev_id=getDevcId(context);
		APP_ID=Props.mnotify_app_id;
		StringBuilder sb=new StringBuilder();
		// Parts are joined with underscores, as <androidId>_<appId>_<deviceId>_<mobileNo>; a null
		// Android ID becomes the literal ANDROID, and a null device id is appended as the text
		// null.
		if(Android_id != null) {
			sb.append(Android_id);
			sb.append("_");
			sb.append(APP_ID);
			sb.append("_");
			sb.append(dev_id);
			sb.append("_");
			sb.append(mobileNo);
		}else {
			sb.append("ANDROID");
			sb.append("_");
			sb.append(APP_ID);
			sb.append("_");
			sb.append(dev_id);
			sb.append("_");
			sb.append(mobileNo);
		}
		ID=sb.toString();
		return ID;
	}

	public static String getDevcId(Context context){
		String deviceId=null;
		try {
			 TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		     deviceId = telephonyManager.getDeviceId();
		     // Falls back to a random long, made once and kept, so every call gives the same id.
		     if(deviceId == null) {
		    	 SharedPreferences idPrefer = context.getSharedPreferences("DeviceID", Context.MODE_PRIVATE);
		    	 deviceId = idPrefer.getString("devcId", null);
		    	 if (deviceId == null) {
		    		 Random tmpRand = new Random();
		    		 deviceId = String.valueOf(tmpRand.nextLong());
		    		 idPrefer.edit().putString("devcId", deviceId).commit();
		    	 }
		     }
		}catch(SecurityException e){
			deviceId=null;
		}
		return deviceId;
	}
	
	@SuppressWarnings({ "rawtypes"})
	private static  int getResourceValue(Context context,String resClass,String resField){

		Class allClass;
		int xField=-1;
		try {
				allClass = Class.forName(context.getPackageName()+".R$"+resClass);

				Field xfield;
				xfield = allClass.getDeclaredField(resField);
				xfield.setAccessible(true);
				Object xobj = allClass.newInstance();
				xField=(Integer) xfield.get(xobj);
		} catch (Exception e) {
			xField=-1;
		}

		return xField;
	}

}
