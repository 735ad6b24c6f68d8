/*
 * Mutable static settings read app-wide: the ad switch, a test flag, and the server base that
 * AddonApiClient puts before each path.
 */
package com.dradevik.mcpeaddons;

/**
 * Build-wide settings.
 */
public class AppConfig {

    public static boolean adsEnabled = true;

    public static boolean testMode = false;

    /**
     * The addon server, from the system property addon.server; it defaults to this machine.
     */
    public static String serverUrl = System.getProperty("addon.server", "http://localhost:8787");
}
