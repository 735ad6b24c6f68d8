/*
 * Robolectric tests that tap download rows on the detail screen and follow each download against a
 * local HTTP server. They cover a finished file matching the server's copy, hash failures, the
 * limit on concurrent downloads, stopping a download on request, and the ad link that may open
 * before a download. Slow downloads share the release latch, which holds their responses open
 * until a test or the cleanup counts it down. One test changes the shared remote config defaults,
 * and the cleanup resets them.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minecraftaddons.adams.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A row's download, its failures, and stopping it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TestSupport {

    /**
     * Counted down once per test: a test may release it early, and the cleanup always does, so no
     * server handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void releaseSlowDownloads() {
        release.countDown();
        // Remote config defaults outlive a single test, so the disabled ad formats are reset for
        // the next one.
        FirebaseRemoteConfig.getInstance().setDefaults(Map.of("disabled_download_ad_formats", ""));
    }

    static View row(AddonDetailActivity activity, int index) {
        // Rows sit at even child positions of the downloads layout, so row i is child 2 * i.
        return activity.contentDownloadLayout.getChildAt(2 * index);
    }

    static String rowType(AddonDetailActivity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.txt_ref_type)).getText().toString();
    }

    static void tap(AddonDetailActivity activity, int index) {
        row(activity, index).findViewById(R.id.btn_content).performClick();
        // Idles after the click so work the tap posts to the main looper has run before the test
        // checks anything.
        idle();
    }

    static File downloaded(AddonDetailActivity activity, String addonId, String fileName) {
        // Where a finished download is expected: the app's external Downloads folder, then a
        // folder named after the addon id.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), addonId + "/" + fileName);
    }

    /**
     * After one tap, the first row turns to Install with a full progress bar, and the saved file's
     * bytes equal the server's stub. The addon info's download count is then expected to reach
     * 1521; the lambda calls addon on each poll, so it sees the count as it is at that moment.
     */
    @Test
    public void downloadsARowsFileAndTurnsItToInstall() throws Exception {
        AddonDetailActivity activity = openDetail(addon("101")).get();
        ProgressBar progress = row(activity, 0).findViewById(R.id.progress);
        tap(activity, 0);

        waitFor(() -> rowType(activity, 0).equals("Install"));
        assertEquals(100, progress.getProgress());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/stone-tools.mcpack").toPath()),
                Files.readAllBytes(downloaded(activity, "101", "stone-tools.mcpack").toPath()));
        waitFor(() -> ((Map) ((Map) addon("101").get("stat")).get("download")).get("count").equals(1521));
    }

    @Test
    public void aWrongHashFailsAndLeavesNoFile() throws Exception {
        HashMap info = addon("101");
        ((Map) ((List) info.get("downloads")).get(0)).put("md5", "00000000000000000000000000000000");
        AddonDetailActivity activity = openDetail(info).get();
        tap(activity, 0);

        // A failed check shows the generic failure toast, leaves the row offering Download and
        // leaves no file behind.
        waitFor(() -> "Failed to download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", rowType(activity, 0));
        assertFalse(downloaded(activity, "101", "stone-tools.mcpack").exists());
    }

    /**
     * A row with no md5 is refused at once: the error toast is checked right after the tap, with
     * no waiting.
     */
    @Test
    public void aRowWithoutHashIsRefused() {
        HashMap info = addon("101");
        ((Map) ((List) info.get("downloads")).get(0)).remove("md5");
        AddonDetailActivity activity = openDetail(info).get();
        tap(activity, 0);
        assertEquals(activity.getString(R.string.error_invalid_hash), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An addon whose four downloads hang after their first bytes until release is counted down.
     */
    private HashMap slowAddon() {
        // Each /slow/ response announces 200 bytes but sends only 100 before blocking on release
        // for up to ten seconds, so the download stays in progress; once released, it sends the
        // rest and closes.
        server.getHttpServer().createContext("/slow/", exchange -> {
            exchange.sendResponseHeaders(200, 200);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        HashMap info = addon("102");
        List downloads = new ArrayList();
        // Four rows, a to d, all on the slow path, replace the addon's downloads.
        for (String name : new String[]{"a", "b", "c", "d"}) {
            HashMap item = new HashMap();
            item.put("url", server.getAddress() + "/slow/" + name + ".mcpack");
            item.put("md5", "");
            downloads.add(item);
        }
        info.put("downloads", downloads);
        return info;
    }

    /**
     * Fills every download slot with hanging downloads, then taps one more row: that row is
     * refused with a toast and its URL, d, never starts.
     */
    @Test
    public void refusesOneDownloadMoreThanAllowed() throws Exception {
        AddonDetailActivity activity = openDetail(slowAddon()).get();
        for (int i = 0; i < DownloadManager.MAX_DOWNLOADS; i++) tap(activity, i);
        tap(activity, DownloadManager.MAX_DOWNLOADS);
        assertEquals(activity.getString(R.string.error_too_many_downloads_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadManager.getInstance().isDownloading(server.getAddress() + "/slow/d.mcpack"));
    }

    /**
     * Tapping a running row asks first: the negative button keeps the download going, and only the
     * positive button on the stop dialog ends it.
     */
    @Test
    public void stopsARunningDownloadOnlyWhenAsked() throws Exception {
        AddonDetailActivity activity = openDetail(slowAddon()).get();
        String url = server.getAddress() + "/slow/a.mcpack";
        tap(activity, 0);
        // Waits for the progress bar so the second tap hits a download already in progress.
        waitFor(() -> row(activity, 0).findViewById(R.id.progress).getVisibility() == View.VISIBLE);

        tap(activity, 0);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(DownloadManager.getInstance().isDownloading(url));

        tap(activity, 0);
        AlertDialog stopDialog = latestAlert();
        assertEquals(activity.getString(R.string.stop_download_title), shadowOf(stopDialog).getTitle());
        stopDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Releases the server so the cancelled response can finish; the stopped download must
        // still end as a failure, not as a completed file.
        release.countDown();

        waitFor(() -> "Failed to download".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DownloadManager.getInstance().isDownloading(url));
        assertFalse(downloaded(activity, "102", "a.mcpack").exists());
        // Neither the final file nor a .part file with the same name may remain.
        assertFalse(new File(downloaded(activity, "102", "a.mcpack") + ".part").exists());
    }

    /**
     * Row 1 first opens AdflyActivity on the test server's ad page and still finishes its
     * download. With web and LINK listed as disabled formats, the same row starts no activity and
     * goes straight to Install.
     */
    @Test
    public void opensTheAdLinkFirstUnlessItsTypeIsDisabled() throws Exception {
        AddonDetailActivity activity = openDetail(addon("101")).get();
        tap(activity, 1);
        Intent adIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdflyActivity.class.getName(), adIntent.getComponent().getClassName());
        assertEquals(server.getAddress() + "/files/ad.html", adIntent.getStringExtra("WEBVIEW_URL"));
        waitFor(() -> rowType(activity, 1).equals("Install"));

        // The list is given with a space after the comma and in mixed case.
        FirebaseRemoteConfig.getInstance().setDefaults(Map.of("disabled_download_ad_formats", "web, LINK"));
        // The file from the first run is deleted so the new screen offers Download again rather
        // than Install.
        downloaded(activity, "101", "stone-tools-textures.mcpack").delete();
        AddonDetailActivity second = openDetail(addon("101")).get();
        tap(second, 1);
        assertNull(shadowOf(second).getNextStartedActivity());
        waitFor(() -> rowType(second, 1).equals("Install"));
    }
}
