/*
 * Loads the AndroidApp.properties resource from the class path once, when the class is first used.
 * Key lookups are then answered from that data through the one shared instance.
 */
package com.zalvaria.wnotify.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    /**
     * This initializer runs the constructor, which fills properties. The static fields after it
     * have no initializers, so class setup does not reset them.
     */
    private static Config       singleton    = new Config();
    private static Properties   properties;
    private static InputStream  appconfig;

    public static Config instance() {
        return singleton;
    }

    private Config() {
        try {
            String appconfigfile = "assets/AndroidApp.properties";
            appconfig = getClass().getClassLoader()
                    .getResourceAsStream(appconfigfile);
            properties = new Properties();
            properties.load(appconfig);
            appconfig.close();
        } catch (IOException e) {
            System.err.println("Failed to open microlog property file");
            e.printStackTrace();
        }
    }

    public String getProperty(String theKey) {
        String pval = properties.getProperty(theKey);
        return (pval == null) ? null : String.valueOf(pval);
    }
 
}
