/*
 * Stand-in for Firebase Remote Config's value, which is not served here. An empty or non-numeric
 * value reads as 0.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public double asDouble() {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // Firebase throws IllegalArgumentException here; this stub returns 0.
            return 0;
        }
    }

    public String asString() {
        return value;
    }
}
