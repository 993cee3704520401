/*
 * Names of property keys that callers look up through Config.
 */
package com.quasavo.parryvaibhav.util;

public interface AppConfig {
    
    public final static String APP_PROXY = "androidapp.local";
    public final static String APP_LOGGER = "androidapp.logger";
}
