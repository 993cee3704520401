/*
 * Builds log4j loggers for Android that also write to a file on external storage, but only when
 * the logger property read from Config is "yes" or "y" in any case. The property is read once,
 * when the class loads. Each getLogger call configures log4j again and then returns the logger for
 * the given class.
 */
package com.quasavo.parryvaibhav.log;

import android.os.Environment;

import com.quasavo.parryvaibhav.util.AppConfig;
import com.quasavo.parryvaibhav.util.Config;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogConfig {
    private static String propLogger = null;
    static{
        // Null when the key is missing or the properties failed to load; the file appender then
        // stays off.
        propLogger = Config.instance().getProperty(AppConfig.APP_LOGGER);
    }

    public static Logger getLogger(Class clazz)
    {
        try{
            final LogConfigurator logConfigurator = new LogConfigurator();
            String fileName = Environment.getExternalStorageDirectory() + File.separator + "mNotify.txt";
            if(propLogger != null && (propLogger.equalsIgnoreCase("yes")  || propLogger.equalsIgnoreCase("y"))) {
                logConfigurator.setFileName(fileName);
                logConfigurator.setUseFileAppender(true);
            } else {
                logConfigurator.setUseFileAppender(false);
            }
            logConfigurator.setRootLevel(Level.ALL);
            logConfigurator.setLevel("org.apache", Level.ALL);
            logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
            // Half a megabyte: 1024 * 1024 / 2 = 524288 bytes per log file.
            logConfigurator.setMaxFileSize(1024 * 1024 / 2);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
        } catch(Exception e)
        {
            // A failure here is only printed, and the logger below is still returned with whatever
            // setup log4j already had.
            System.err.println("Exception while Initialising Log file:" + e);
        }
        final Logger log = Logger.getLogger(clazz);
        return log;
    }

}
