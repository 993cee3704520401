/*
 * Holds one XMPP connection in static state shared by every caller, with the last credentials
 * passed to getConnection. getConnection saves the credentials and reuses the connection if it is
 * still connected; otherwise it builds a new one and has initConnection connect and log in. If
 * connecting, the one retry, or login fails, the static reference is left null so the next
 * getConnection starts over. LogIn, LogOff and sendAvailable act on that shared reference, so
 * getConnection must have run first.
 */
package com.zalvaria.wnotify.util;

import android.os.Build;
import android.util.Log;

import com.zalvaria.wnotify.log.LogConfig;

import java.io.File;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class XMPPClient {

	/**
	 * Shared by all methods here; null means no connection has been built yet, or the last connect
	 * or login attempt failed.
	 */
	public static XMPPConnection _xmppconnection = null;
	
	
	 ConnectionConfiguration connConfig ;
	 /**
	  * Set true only by setConnected and false by setDisConnected, which initConnection calls
	  * after a successful login.
	  */
	 public static boolean needReconnection = false;
	/**
	 * uname and pwd are overwritten on every getConnection call, even when the connection is
	 * reused; initConnection and LogIn read them.
	 */
	private static String uname;
	private static String pwd;
	
	private static final Logger log = LogConfig.getLogger(XMPPClient.class);

     
     /**
      * Returns the shared connection, logged in when freshly built, or null when connecting or
      * login failed.
      */
     public static XMPPConnection getConnection(String username , String passwd){
    	 
    	 uname = username;
    	
    	 // Ten-digit numbers get the country code prefix
    	 final StringBuilder sb = new StringBuilder();
    	 // Example: "9876543210" becomes "919876543210", while an 11-digit value is kept
    	 // unchanged; a null passwd throws here.
    	 if(passwd.length()==10){
 			sb.append("91");
 	        }
 	      sb.append(passwd);
         pwd = sb.toString();
         
    	 if ( _xmppconnection == null || !_xmppconnection.isConnected())
		  {
    	
		   if (_xmppconnection == null) {
			   System.out.println("CHAT SERVER CONNECTION IS NULL");
		   }else{
			   System.out.println("CHAT SERVER CONNECTION IS NOT CONNECTED");
		   }
		   
		   log.info("Connecting CHAT SERVER ...");
		   ConnectionConfiguration connConfig = new ConnectionConfiguration("chat.example", 8080,  "xmpp.example");

		   String truststorePath = null;
		   // API 14 and later use the platform CA store with no path or password; older devices
		   // need a BKS file path, taken from the system property or else built under java.home.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		   {
		       connConfig.setTruststoreType("AndroidCAStore");
		       connConfig.setTruststorePassword(null);
		       connConfig.setTruststorePath(null);
		   }
		   else
		   {
		       connConfig.setTruststoreType("BKS");
		       truststorePath = System.getProperty("javax.net.ssl.trustStore");
		       if (truststorePath == null){
		           truststorePath = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
		       }
		       connConfig.setTruststorePath(truststorePath);
		   }
		   
		                 
		   // Constructing the connection does not open it; initConnection does that next.
		   _xmppconnection = new XMPPConnection(connConfig);
		   
		   initConnection();
		   
		  }
     
         return _xmppconnection;
        
     }
     /**
      * Expects _xmppconnection to hold a new, unconnected instance; it connects, retrying once
      * with a fresh connection, and then logs in.
      */
     private static void initConnection() {
    	 
    	  try
          {
    		  
    		 
    		  _xmppconnection.connect();
              log.info("PushMnotifyService Connected to " + _xmppconnection.getHost());
              log.info("MnotifyService Connected to " + _xmppconnection.getHost());
           }catch (XMPPException ex)
          {
    			  // Cleared first, so if the retry fails before a new instance is assigned, the
    			  // reference stays null.
    			  _xmppconnection = null;
    			  
    				log.info("MnotifyService  Failed to connect to chat.example");
    				log.info("MnotifyService XMPPClient" + ex.toString());
    				 log.info("Trying to coonect backup server chat.example");
    				try{
    					ConnectionConfiguration connConfig = new ConnectionConfiguration("chat.example", 8080,  "xmpp.example");

    					   String truststorePath = null;
    					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    					   {
    					       connConfig.setTruststoreType("AndroidCAStore");
    					       connConfig.setTruststorePassword(null);
    					       connConfig.setTruststorePath(null);
    					   }
    					   else
    					   {
    					       connConfig.setTruststoreType("BKS");
    					       truststorePath = System.getProperty("javax.net.ssl.trustStore");
    					       if (truststorePath == null){
    					           truststorePath = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
    					       }
    					       connConfig.setTruststorePath(truststorePath);
    					   }
    					   
    					                 
    					   _xmppconnection = new XMPPConnection(connConfig);
    					   _xmppconnection.connect();
    				}catch (XMPPException e) {
    			
    			log.info("MnotifyService  Failed to connect to chat.example");
    			_xmppconnection = null;
    			// Returning here skips login, so getConnection hands back null.
    			return;
    				}
    		  
      }

       
         try
         {
        	
		    _xmppconnection.login(uname, pwd );
		    // A successful login clears needReconnection.
		    setDisConnected();
		   log.info("MnotifyService:Logged in as " + uname);
         }
         catch (XMPPException exlog)
         {
       	   // After a failed login the connection is closed and the reference is null, so the next
       	   // getConnection builds a fresh connection.
       	   _xmppconnection.disconnect();
       	   _xmppconnection = null;
       	   
				log.info("MnotifyService: Failed to log in Mobile " + uname);
				
				log.error("MnotifyService XMPPClient Error:"+ Log.getStackTraceString(exlog) );
		   
         }
     
     }
     
     public static void setConnected(){
  	   needReconnection =  true;
     }
     public static void setDisConnected(){
    	 needReconnection =  false; 
     }

     /**
      * Logs in again with the saved credentials and then announces availability; a failure closes
      * the connection and clears the shared reference.
      */
     public static void LogIn(){
    	 try
         {
        	
		    _xmppconnection.login(uname, pwd );
		   log.info("MnotifyService:Logged in as " + uname);
		   
		   Presence presence = new Presence(Presence.Type.available);
		  
				_xmppconnection.sendPacket(presence);
				 log.info("MnotifyService:Sending Presence of " + uname);
			} catch (XMPPException ex) {
				_xmppconnection.disconnect();
				_xmppconnection = null;
				
				log.info("MnotifyService: Failed to log in Mobile " + uname);
				
				log.info("MnotifyService XMPPClient Error:"+ ex.toString() );
			}
		   
         }
     /**
      * Sends an unavailable presence and closes the given connection, then clears the static
      * reference whether or not it is the same object; a failure leaves the reference as it was.
      */
     public static void LogOff(XMPPConnection xmppconnection){
    	 
    	 try{
    		 
    		 Presence presence = new Presence(Presence.Type.unavailable);
    		 
     		xmppconnection.sendPacket(presence);
     		xmppconnection.disconnect();
     		_xmppconnection = null;
     		
     		
  		} catch (Exception e) {
  		  log.info("MnotifyService: Failed to log off with Error" +e);
  		  log.info(""+Log.getStackTraceString(e));
		}
     }
     
     /**
      * A null connection throws here, and the catch below only logs it.
      */
     public static void sendAvailable(){
    	 try{
    		 Presence presence = new Presence(Presence.Type.available);
    		
				_xmppconnection.sendPacket(presence);
				 log.info("MnotifyService:Sending Presence of " + uname);
    		 
    	 }catch(Exception e){
    		 log.info("MnotifyService: Failed to log off with Error" +e);
    	 }
     }
}
