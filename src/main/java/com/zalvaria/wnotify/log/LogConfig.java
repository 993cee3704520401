/*
 * Builds a log4j setup through LogConfigurator and returns the logger for the given class. Each
 * call to getLogger applies the whole setup again. It writes to a file on external storage only
 * when the androidapp.logger property says yes. A failure during setup is printed and the logger
 * is still returned.
 */
package com.zalvaria.wnotify.log;

import android.os.Environment;

import com.zalvaria.wnotify.util.Config;
import com.zalvaria.wnotify.util.Props;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogConfig {
	
    /**
     * Read once when the class loads. "yes" or "y" in any case turns the file appender on; any
     * other value, or a missing key, leaves it off.
     */
    private static String propLogger = Config.instance()
            .getProperty("androidapp.logger");
    
    public static Logger getLogger(Class clazz) {
          try {
              final LogConfigurator logConfigurator = new LogConfigurator();
              // With app id ExampleClient, this is the external storage directory followed by
              // /mNotify-ExampleClient.txt.
              String path  = Environment.getExternalStorageDirectory()+File.separator+"mNotify-"+Props.mnotify_app_id+".txt";
              if(propLogger !=null && (propLogger.equalsIgnoreCase("yes")||propLogger.equalsIgnoreCase("y"))){
                  logConfigurator.setFileName(path);
                  logConfigurator.setUseFileAppender(true);
              }else{
            	  logConfigurator.setUseFileAppender(false);
              }
              logConfigurator.setRootLevel(Level.ALL);
              logConfigurator.setLevel("org.apache", Level.ALL);
              logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
              // 512 * 1024 caps the log file at 524288 bytes.
              logConfigurator.setMaxFileSize(512 * 1024);
              logConfigurator.setImmediateFlush(true);
              logConfigurator.configure();
      
          } catch (Exception e) {
              System.err.println("Exception while Initialising Log file:" + e);
          }
          Logger log = Logger.getLogger(clazz);
          return log;
    }
}
