/*
 * Holds app-wide constants and mutable static state. This covers preference file names and keys,
 * server addresses and port, response keys, the chosen message group, maps for downloads in
 * progress and the list of supported format codes. Other classes read and write these fields
 * directly, with no synchronization around them.
 */
package com.zalvaria.wnotify.util;

import java.util.ArrayList;
import java.util.HashMap;

public class Props {
    
    // Shared Preferences
    public static final String MyPREFERENCES = "MeruAppPrefs" ;
    public static final String tempPREFERENCES = "TempAppPrefs" ;
    
    public static final String pullClient = "PullClientList";
    public static final String customLogo = "CustomLogo";
    public static final String logoUrl = "logoUrl";
    public static final String mobno = "mobileNo";
    public static final String Dev_id = "deviceId";
    
    
    public static String registerURL = "http://www.notify-server.example/mnotify/regactivate?";
    public static String activateURL = "http://www.notify-server.example/mnotify/changestatus?";
    
    public static final String host = "www.notify-server.example";
    public static final String bkup_host = "www.notify-server.example";
    public static final int port = 8080;
    public static final String service = "notify-service.example";
    
    public static boolean firstConnect = true;
    /**
     * A single space means no group is chosen; DatabaseHandler.getMessages() then returns only
     * rows in group ALL.
     */
    public static String selectedGroup = " ";
    public static String KEY_NEW = "Success";
    public static String KEY_NONE = "Fail";
    public static String KEY_EXPIRES = "expires";
    public static String KEY_GROUPS = "groups";
    public static HashMap <String,Object> mDownloading = new HashMap<String, Object>();
    public static HashMap <String,Object> progressQuants = new HashMap<String, Object>();
    public static String KEY_ENABLE_GROUPS = "enabled_groups";
    /**
     * Filled by an instance-initializer block in an anonymous ArrayList subclass.
     */
    public static ArrayList<String> supportedFormats = new ArrayList<String>() {{
        add("0");
        add("1");
        add("5");
        add("11");
        add("12");
    }};
    public static String pull_action = "com.zalvaria.wnotify.pull.SEND_MESSAGE";
    public static String mnotify_user_agent = "Sample-mNotify-API";
    /**
     * Also part of the log file name that LogConfig builds.
     */
    public static String mnotify_app_id = "ExampleClient";
    public static String mnotify_list_options = "Copy,Reply";
}
