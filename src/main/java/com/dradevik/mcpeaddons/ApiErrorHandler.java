/*
 * Turns a failed server call into a long toast, preferring the error object's "message" over a
 * general text.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows the user what went wrong in a server call.
 */
public class ApiErrorHandler {

    /**
     * Shows the server's "message", or a general error when there is none.
     */
    public static void handle(Context context, JSONObject error) {
        // optString gives "" for a missing key, so a null error and a missing message both fall
        // back.
        String message = error != null ? error.optString("message") : "";
        showError(context, message.length() > 0 ? message : "Failed to load data.. Please try again..");
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
