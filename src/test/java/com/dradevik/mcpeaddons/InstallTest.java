/*
 * Robolectric tests for what happens after a file is downloaded. They cover the one-time notice,
 * the version warning, the storage permission asked with two request codes, copying to public
 * storage and the install intent, saving skins, and the notes about the installed game's version.
 * The game is faked by registering its package in the shadow package manager. Permissions are
 * denied or answered through the shadow application, and started intents are read back one at a
 * time with nextStarted.
 */
package com.dradevik.mcpeaddons;

import static com.dradevik.mcpeaddons.DownloadTest.rowType;
import static com.dradevik.mcpeaddons.DownloadTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minecraftaddons.adams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Install, skins, version notes and the storage permission.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends TestSupport {

    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the game's package with the given versionName, so the screen finds it installed at
     * that version.
     */
    private void installGame(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.mojang.minecraftpe";
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Opens an addon and downloads its first row until it reads Install, then clears the intents
     * started so far, so later checks see only what installing starts.
     */
    private AddonDetailActivity downloadedAddon(String addonId) throws Exception {
        AddonDetailActivity activity = openDetail(addon(addonId)).get();
        tap(activity, 0);
        waitFor(() -> rowType(activity, 0).equals("Install"));
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Presses a dialog button, then runs the main looper 600 ms ahead so steps the press posts
     * with a delay have run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * An install is a VIEW intent on a content URI from the app's provider authority, for the
     * world file, granting read access to the receiving app.
     */
    private static void assertInstallIntent(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.dradevik.mcpeaddons.provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/sky-island.mcworld"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * With the game at 1.16.0 and storage denied, the first Install tap shows the notice; its
     * negative button stores DO_NOT_SHOW_AGAIN and requests storage with code 998 instead of
     * installing. Granting it copies the file to the public Downloads folder and starts the
     * install, and the next tap installs without any new dialog.
     */
    @Test
    public void installsAfterTheNoticeTheAdStepAndThePermission() throws Exception {
        installGame("1.16.0");
        shadowOf(app).denyPermissions(WRITE);
        AddonDetailActivity activity = downloadedAddon("102");
        // Answers the request made when the screen opened, so the request the Install tap makes
        // becomes the last one requested.
        answerPermission(activity, 999, false);

        tap(activity, 0);
        AlertDialog notice = latestAlert();
        assertEquals(activity.getString(R.string.dialg_black_out_content), shadowOf(notice).getMessage());
        click(notice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.prefs.getBoolean("DO_NOT_SHOW_AGAIN", false));
        assertEquals(998, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(nextStarted(activity));

        answerPermission(activity, 998, true);
        assertInstallIntent(nextStarted(activity));
        File publicCopy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons/sky-island.mcworld");
        assertTrue(publicCopy.exists());

        tap(activity, 0);
        // Runs the looper 600 ms ahead, as click does, so any dialog the tap posted would already
        // be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame("no notice again", notice, latestAlert());
        assertInstallIntent(nextStarted(activity));
    }

    /**
     * With the notice turned off and no game registered, Install shows the low-version warning;
     * its negative button cancels, and its positive one goes on to install.
     */
    @Test
    public void aVersionWarningAsksBeforeInstalling() throws Exception {
        // Stores the notice as already dismissed, so the warning is the first dialog.
        app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
        AddonDetailActivity activity = downloadedAddon("102");

        tap(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AlertDialog warning = latestAlert();
        assertEquals(activity.getString(R.string.warnning_installed_version_low), shadowOf(warning).getMessage());
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextStarted(activity));

        tap(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertInstallIntent(nextStarted(activity));
    }

    /**
     * If the downloaded file is gone by the time storage is granted, the not-found toast shows and
     * nothing is started.
     */
    @Test
    public void aMissingCopyIsNotInstalled() throws Exception {
        installGame("1.16.0");
        app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
        shadowOf(app).denyPermissions(WRITE);
        AddonDetailActivity activity = downloadedAddon("102");
        answerPermission(activity, 999, false);
        // This tap requests storage with code 998; the file is deleted before the request is
        // answered.
        tap(activity, 0);
        assertTrue(DownloadTest.downloaded(activity, "102", "sky-island.mcworld").delete());

        answerPermission(activity, 998, true);
        assertEquals(activity.getString(R.string.error_install_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }

    /**
     * Addon 103's row is a skin, and tapping it shows a two-item list. Saving needs storage, asked
     * again with code 999; after it is granted, the list is shown anew as a different dialog.
     * Saving then downloads the png, and the row still offers Download afterwards. The second item
     * opens HelpActivity with the tutorial URL from remote config and a title.
     */
    @Test
    public void savesASkinAfterThePermissionAndOpensTheHowTo() throws Exception {
        String tutorial = server.getAddress() + "/files/ad.html";
        FirebaseRemoteConfig.getInstance().setDefaults(Map.of("skin_import_tutorial_url", tutorial));
        shadowOf(app).denyPermissions(WRITE);
        AddonDetailActivity activity = openDetail(addon("103")).get();
        answerPermission(activity, 999, false);

        tap(activity, 0);
        AlertDialog options = latestAlert();
        assertEquals(Arrays.asList("Save skin", "How to import a skin"), Arrays.asList(shadowOf(options).getItems()));
        shadowOf(options).clickOnItem(0);
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);

        answerPermission(activity, 999, true);
        AlertDialog replayed = latestAlert();
        assertFalse(options == replayed);
        shadowOf(replayed).clickOnItem(0);
        File skin = DownloadTest.downloaded(activity, "103", "knight-skin.png");
        waitFor(skin::exists);
        waitFor(() -> !DownloadManager.getInstance().isDownloading(server.getAddress() + "/files/knight-skin.png"));
        assertEquals("Download", rowType(activity, 0));

        tap(activity, 0);
        shadowOf(latestAlert()).clickOnItem(1);
        Intent help = nextStarted(activity);
        // Remote config is reset before the asserts, so a failing assert cannot leave the tutorial
        // URL set for other tests.
        FirebaseRemoteConfig.getInstance().setDefaults(Map.of("skin_import_tutorial_url", ""));
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("How to import a skin", help.getStringExtra("WEBVIEW_TITLE"));
        assertEquals(tutorial, help.getStringExtra("WEBVIEW_URL"));
    }

    /**
     * Checks the version notes in three states. With no game there are two notes, one saying it is
     * missing. With 1.16.100 there is one plain note that does not respond to clicks. With 1.14.60
     * the note opens a popup showing the tested version and an update button.
     */
    @Test
    public void notesTheInstalledGamesVersion() {
        ViewGroup notes = openDetail(addon("101")).get().findViewById(R.id.layout_checked_versions);
        assertEquals(Arrays.asList("Minecraft was not found on this device.", "Needs Minecraft 1.16.0 or later. Tap for details."), texts(notes));

        installGame("1.16.100");
        notes = openDetail(addon("101")).get().findViewById(R.id.layout_checked_versions);
        assertEquals(Arrays.asList("Needs Minecraft 1.16.0 or later"), texts(notes));
        assertFalse(notes.getChildAt(0).hasOnClickListeners());

        installGame("1.14.60");
        AddonDetailActivity activity = openDetail(addon("101")).get();
        notes = activity.findViewById(R.id.layout_checked_versions);
        assertEquals(Arrays.asList("Needs Minecraft 1.16.0 or later. Tap for details."), texts(notes));
        notes.getChildAt(0).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        String tested = ((TextView) popup.findViewById(R.id.textView)).getText().toString();
        assertTrue(tested, tested.contains("tested on 1.16.100"));
        popup.findViewById(R.id.dialog_popup_update).performClick();
        // The update button opens the store's market URL, and only that one intent is started.
        assertEquals("market://details?id=com.mojang.minecraftpe", nextStarted(activity).getDataString());
        assertNull("the store alone opens", nextStarted(activity));

        // Without a store app, the web page opens instead.
        String web = "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Only the web URL has a resolving activity, and checkActivities(true) makes starting an
        // unresolved intent fail, so the market link cannot open and the screen turns to the web
        // URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        notes.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_popup_update).performClick();
        assertEquals(web, nextStarted(activity).getDataString());
    }

    /**
     * With storage denied, the screen asks on open with code 999 and shows a toast, then shows a
     * different toast for a denied and for a granted answer.
     */
    @Test
    public void asksForStorageOnOpenAndAnswersTheResult() {
        shadowOf(app).denyPermissions(WRITE);
        AddonDetailActivity activity = openDetail(addon("102")).get();
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Permission Requested.", ShadowToast.getTextOfLatestToast());

        answerPermission(activity, 999, false);
        assertEquals(activity.getString(R.string.error_not_exist_permission), ShadowToast.getTextOfLatestToast());
        answerPermission(activity, 999, true);
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
    }
}
