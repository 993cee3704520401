/*
 * Builds device identifier strings by joining parts with underscores. The parts are the ANDROID_ID
 * (or the literal "ANDROID" when it is null), optionally a client label from resources, a device
 * id and a mobile number. The device id is the telephony id, or else a random fallback that
 * getDevcId keeps in private preferences. Every getID call also stores its result in the static
 * ID.
 */
package com.quasavo.parryvaibhav.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quasavo.parryvaibhav.R;
import com.quasavo.parryvaibhav.log.LogConfig;

import java.util.Random;

import org.apache.log4j.Logger;

public class DeviceID {
    /**
     * Creating this logger at class load runs LogConfig's log4j setup.
     */
    private static final Logger log = LogConfig.getLogger(DeviceID.class);
    /**
     * Holds the identifier built by the most recent getID call of either overload.
     */
    private static String ID = null;
    static Context context;

    /**
     * The number comes from the SIM's line-1 number. StringBuilder writes a null value as "null",
     * so ANDROID_ID "a1", device id "99" and no number give "a1_99_null".
     */
    public static String getID(Context context) {
        String Android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String dev_id = getDevcId(context);
        TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String mobileNo = tMgr.getLine1Number();
        StringBuilder sb = new StringBuilder();
        if(Android_id != null){
            sb.append(Android_id);
            sb.append("_");
            sb.append(dev_id);
            sb.append("_");
            sb.append(mobileNo);
        } else {
            sb.append("ANDROID");
            sb.append("_");
            sb.append(dev_id);
            sb.append("_");
            sb.append(mobileNo);
        }
        ID = sb.toString();
        return ID;
    }

    /**
     * Same as the first overload, but the client label from resources goes after the first part
     * and the caller supplies the number, e.g. "a1_<client>_99_5551234".
     */
    public static String getID(Context context, String mobileNo) {
        String Android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String dev_id = getDevcId(context);
        StringBuilder sb = new StringBuilder();
        if(Android_id != null){
            sb.append(Android_id);
            sb.append("_");
            sb.append(context.getResources().getString(R.string.device_client));
            sb.append("_");
            sb.append(dev_id);
            sb.append("_");
            sb.append(mobileNo);
        } else {
            sb.append("ANDROID");
            sb.append("_");
            sb.append(context.getResources().getString(R.string.device_client));
            sb.append("_");
            sb.append(dev_id);
            sb.append("_");
            sb.append(mobileNo);
        }
        ID = sb.toString();
        return ID;
    }

    /**
     * Falls back to the stored random value when there is no telephony id, so it does not return
     * null on that path. nextLong can be negative, so the value may start with "-".
     */
    public static String getDevcId(Context ctx) {
        String devcId = null;
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        devcId = telephonyManager.getDeviceId();
        // When there is no telephony device id, a random long is made once and kept, so every
        // call and launch gives the same value.
        if(devcId == null){
            SharedPreferences idPrefer = ctx.getSharedPreferences("DeviceID", Context.MODE_PRIVATE);
            devcId = idPrefer.getString("devcId", null);
            if (devcId == null) {
                Random tmpRand = new Random();
                devcId = String.valueOf(tmpRand.nextLong());
                // commit writes synchronously, so the value is saved before it is returned.
                idPrefer.edit().putString("devcId", devcId).commit();
            }
        }
        return devcId;
    }
}
