/*
 * Wraps the addon server's JSON endpoints behind one stateless singleton. Each public call builds
 * a parameter map and hands it to request. request puts every param into the query string whatever
 * the method, blocks on the connection and parses the body as whatever JSON value it holds. On
 * failure the callback's response is always an error JSONObject, which lets sendInBackground pass
 * it straight to ApiErrorHandler. Callers must keep request off the main thread, through
 * sendInBackground or, as recordDownload does, a thread of its own.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import utils.Logger;

/**
 * Talks to the addon server at AppConfig.serverUrl. Each call blocks its thread and then answers
 * its callback; only recordDownload starts a thread of its own.
 */
public class AddonApiClient {

    /**
     * On true, response is the parsed body and message is null. On false, response is a JSONObject
     * with "message", and message is the server's text or the exception's, which may be null.
     */
    public interface AddonApiCallback {
        void onResult(boolean isSuccess, String message, Object response);
    }

    /**
     * A deferred call: sendInBackground runs send on its worker thread and wraps the callback so
     * that each answer is posted to the main thread.
     */
    public interface Request {
        void send(AddonApiCallback callback);
    }

    private static AddonApiClient instance;

    /**
     * synchronized so that threads racing on the first call all get the same instance.
     */
    public static synchronized AddonApiClient getInstance() {
        if (instance == null) {
            instance = new AddonApiClient();
        }
        return instance;
    }

    /**
     * Sends request on a new thread. A success reaches onSuccess on the activity's main thread; a
     * failure shows the server's message there instead.
     */
    public static void sendInBackground(final Activity activity, final Request request, final AddonApiCallback onSuccess) {
        // Built from the activity's main looper, so posts from the worker run on the UI thread
        // whichever thread called sendInBackground.
        final Handler uiHandler = new Handler(activity.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // Hops to the main thread before branching, because both onSuccess and the toast
                // in ApiErrorHandler touch the UI.
                request.send((isSuccess, message, response) -> uiHandler.post(() -> {
                    if (isSuccess) {
                        onSuccess.onResult(true, message, response);
                    } else {
                        // The cast holds because request only reports failure with a JSONObject.
                        ApiErrorHandler.handle(activity, (JSONObject) response);
                    }
                }));
            }
        }.start();
    }

    /**
     * All addons, or the one named by the "addonid" param, as a JSONArray.
     */
    public void getAddonInfo(HashMap params, AddonApiCallback callback) {
        // Every entry of params goes into the query string; an empty map asks for all addons.
        request("GET", "/addons", params, callback);
    }

    /**
     * The addon's description phrases and their translations into lang, as a JSONObject.
     */
    public void translate(String addonId, String lang, AddonApiCallback callback) {
        HashMap params = new HashMap();
        params.put("addonid", addonId);
        params.put("lang", lang);
        request("GET", "/translate", params, callback);
    }

    /**
     * Counts a started download on the server, off the calling thread.
     */
    public void recordDownload(Context context, String addonId) {
        HashMap params = new HashMap();
        params.put("addonid", addonId);
        new Thread() {
            @Override
            public void run() {
                request("POST", "/download", params, new AddonApiCallback() {
                    @Override
                    public void onResult(boolean isSuccess, String message, Object response) {
                        Logger.log(Logger.getTag(), "Download recorded " + isSuccess + " : " + response);
                    }
                });
            }
        }.start();
    }

    /**
     * Rates the addon 1 to 5; the answer is the addon's new rate map as a JSONObject.
     */
    public void rate(String addonId, int rate, AddonApiCallback callback) {
        HashMap params = new HashMap();
        params.put("addonid", addonId);
        // Stored as an Integer; request turns it into text with String.valueOf, so 4 is sent as
        // rate=4.
        params.put("rate", rate);
        request("POST", "/rate", params, callback);
    }

    /**
     * The reason is URL-encoded into the query string like any other param, since request never
     * writes a body.
     */
    public void report(String addonId, String reason, AddonApiCallback callback) {
        HashMap params = new HashMap();
        params.put("addonid", addonId);
        params.put("reason", reason);
        request("POST", "/report", params, callback);
    }

    /**
     * A reply of 400 or above, or no reply, fails with an error JSONObject whose "message" says why.
     */
    private void request(String method, String path, Map params, AddonApiCallback callback) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            // The first entry gets "?" and later ones get "&". Only values are encoded, so
            // {addonid: "a b"} gives "?addonid=a+b". Param order follows the map's iteration
            // order.
            for (Object key : params.keySet()) {
                query.append(query.length() == 0 ? "?" : "&").append(key).append("=")
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(AppConfig.serverUrl + path + query).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Sends the request and blocks until the status arrives. Bodies of 400 and above are
            // read from getErrorStream, because getInputStream throws for them.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // nextValue returns whatever value the body begins with, whether array, object or
            // plain value; an empty body throws JSONException and lands in the catch.
            Object response = new JSONTokener(readText(in)).nextValue();
            if (code >= 400) {
                // An error body that isn't an object makes this cast throw ClassCastException,
                // caught below, so every failure still carries a JSONObject.
                callback.onResult(false, ((JSONObject) response).optString("message"), response);
            } else {
                callback.onResult(true, null, response);
            }
        } catch (IOException | JSONException | ClassCastException ex) {
            Logger.error(Logger.getTag(), "Request failed : " + path + " " + ex);
            // The exception text goes to message, but the response holds a fixed text for the
            // user, which is what ApiErrorHandler shows.
            callback.onResult(false, ex.getMessage(), errorObject("Could not reach the addon server."));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Buffers the whole body in memory in 8 KB chunks and decodes it as UTF-8.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * message is always a non-null String here, so put does not throw; the catch exists only
     * because put declares JSONException.
     */
    private static JSONObject errorObject(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
        } catch (JSONException ignored) {
        }
        return error;
    }
}
