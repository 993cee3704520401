/*
 * Loads a properties resource once, when the class initialises, into a static Properties object
 * that the single instance reads. getProperty returns the stored value, or null for a missing key.
 * If loading fails, the error is printed and the set stays empty, so every lookup returns null.
 */
package com.quasavo.parryvaibhav.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class reads AndroidApp.properties from assets directory to get all
 * system configuration information.
 */
public class Config {
    private static Properties properties;
    private static InputStream appconfig;
    /**
     * Built eagerly, so the constructor and its file load run once, on first use of Config.
     */
    private static Config singleton = new Config();

    public static Config instance() {
        return singleton;
    }

    private Config() {
        properties = new Properties();
        try {
            String appconfigfile = "assets/AndroidApp.properties";
            // This loads through the class loader, not Android's AssetManager. If the resource is
            // absent the stream is null and the load throws, which the general catch below
            // handles.
            appconfig = getClass().getClassLoader().getResourceAsStream(
                    appconfigfile);
            properties.load(appconfig);
            appconfig.close();
        } catch (IOException ie) {
            System.err.println("Failed to open microlog property file");
            ie.printStackTrace();
        } catch (Exception e) {
            System.err.println("Failed to open microlog property file");
            e.printStackTrace();
        }
    }

    public String getProperty(String theKey) {
        String pval = properties.getProperty(theKey);
        return (pval == null) ? null : String.valueOf(pval);
    }
}
