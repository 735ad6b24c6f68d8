/*
 * Stand-in for Firebase Remote Config, which is not served here. Values start at Firebase's
 * defaults (0 and "") and can be set; nothing is fetched.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Works without an initialized FirebaseApp, unlike Firebase, which throws
     * IllegalStateException without one.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        values.putAll(defaults);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        Object value = values.get(key);
        return new FirebaseRemoteConfigValue(value == null ? "" : String.valueOf(value));
    }
}
