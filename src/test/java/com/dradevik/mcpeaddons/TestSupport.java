/*
 * Base class for the app's Robolectric tests. Before each test it starts a new AddonServer on the
 * stubs/server folder, stores its address in AppConfig.serverUrl, grants storage permission and
 * resets external storage for FileProvider. After each test it stops the server. The helpers fetch
 * an addon through the app's own AddonApiClient, open the detail screen from that info, and answer
 * permission requests. Others read started intents and dialogs, run the main looper, and collect
 * shown texts.
 */
package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AddonServer;
import utils.JsonUtils;

/**
 * Starts the stub addon server for each test and points the app at it.
 */
public abstract class TestSupport {

    /**
     * A fresh server for every test, created in startServer and stopped in stopServer, so no test
     * sees another's reports or changes.
     */
    protected AddonServer server;

    @Before
    public void startServer() throws Exception {
        server = new AddonServer(0, new File("stubs/server"));
        AppConfig.serverUrl = server.getAddress();
        // Held from the start, so screens that write to external storage find the permission
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, public Downloads sits in the external storage folder that FileProvider
        // resolves; FileProvider keeps its roots statically, and each test has new folders.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ((Map) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The addon's info as the server gives it, a HashMap as MainActivity hands it on.
     */
    protected HashMap addon(String addonId) {
        // The client is asked by the "addonid" field, the same name the report test finds on the
        // server.
        HashMap params = new HashMap();
        params.put("addonid", addonId);
        List<HashMap> result = new ArrayList<>();
        // No looper is run here, so the callback must have run before getAddonInfo returns;
        // otherwise result stays empty and get(0) throws IndexOutOfBoundsException.
        AddonApiClient.getInstance().getAddonInfo(params, (isSuccess, message, response) -> {
            try {
                // The reply is a JSON array, and its first element becomes the HashMap; any
                // failure to read it becomes an AssertionError so the test fails here.
                result.add((HashMap) JsonUtils.toMapList((JSONArray) response).get(0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return result.get(0);
    }

    protected ActivityController<AddonDetailActivity> openDetail(HashMap info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class);
        intent.putExtra("EXTRA_INFO", info);
        // setup takes the screen through create, start and resume, and idle then runs the work it
        // posted. The controller is returned so tests can get() the activity or drive its
        // lifecycle.
        ActivityController<AddonDetailActivity> controller = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Answers the screen's storage permission request the way the system delivers it.
     */
    protected static void answerPermission(Activity activity, int requestCode, boolean granted) {
        // Only WRITE_EXTERNAL_STORAGE is answered, with one result entry that matches it.
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        // Activity's dispatchRequestPermissionsResult is hidden, so it is called by reflection; it
        // unpacks these extras and calls the screen's onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
    }

    /**
     * The next activity the screen started, past its permission requests.
     */
    protected static Intent nextStarted(Activity activity) {
        Intent intent;
        // Each call takes intents off the started queue and throws away REQUEST_PERMISSIONS ones;
        // it gives null once the queue is empty.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * The newest dialog of the MaterialDialog kind, passing over the progress dialog.
     */
    protected static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back. ProgressDialog is a subclass of AlertDialog, so it
        // has to be excluded by name; if no match is found, the result is null.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; delayed ones need the clock to move,
        // as in waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until condition holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall clock is used for the limit, so a condition that never holds fails after ten real
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round sleeps 20 ms of real time so work off the main thread can progress, then
            // moves the looper clock 100 ms so delayed posts run. A condition met on the third
            // round takes about 60 ms of real time and 300 ms of looper time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /**
     * Every shown text under view, in order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also needs every ancestor visible and the view attached, so a TextView in a
        // hidden group is left out. Buttons and EditTexts count, because they are TextViews.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in child order, so the list follows the layout's
            // order; indexes such as get(1) in the tests rely on this.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
