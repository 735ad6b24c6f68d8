/*
 * Robolectric tests that open the addon detail screen with openDetail. They check its ad views,
 * its column layout across configuration changes, and how gallery entries with videos or linked
 * clips behave. The ad test writes the removed-ads flag straight into the preferences file the app
 * reads. The layout test swaps device qualifiers between configuration changes, and the gallery
 * test builds extra entries that point at the test server and drives VideoView through its shadow.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.minecraftaddons.adams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.HashMap;
import java.util.List;

/**
 * The ad containers, the tablet columns and the gallery video.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsLayoutTest extends TestSupport {

    /**
     * With ads on, the detail screen puts an AdView in the large banner container and sets
     * remoteConfig; once IS_REMOVED_ADS is true, a newly opened screen leaves the container empty
     * and remoteConfig null.
     */
    @Test
    public void opensWithItsAdsUnlessTheyAreRemoved() {
        AddonDetailActivity detail = openDetail(addon("101")).get();
        assertTrue(((FrameLayout) detail.findViewById(R.id.largeBannerAdView)).getChildAt(0) instanceof AdView);
        assertNotNull(detail.remoteConfig);

        // commit writes synchronously, so the flag is in place before the second screen is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_REMOVED_ADS", true).commit();
        AddonDetailActivity noAds = openDetail(addon("101")).get();
        assertEquals(0, ((FrameLayout) noAds.findViewById(R.id.largeBannerAdView)).getChildCount());
        assertNull(noAds.remoteConfig);
    }

    /**
     * Checks one layout state: the main column's width, whether the right column shows, and which
     * parent holds both the download rows and the version notes.
     */
    private static void assertColumns(AddonDetailActivity detail, int mainWidth, int rightVisibility, int downloadsParent) {
        assertEquals(mainWidth, detail.findViewById(R.id.scroll_main).getLayoutParams().width);
        assertEquals(rightVisibility, detail.findViewById(R.id.scroll_right).getVisibility());
        assertEquals(downloadsParent, ((View) detail.contentDownloadLayout.getParent()).getId());
        assertEquals(downloadsParent, ((View) detail.findViewById(R.id.layout_checked_versions).getParent()).getId());
    }

    /**
     * Starts on a wide landscape tablet, then rotates to portrait and back on the same controller.
     * Each configuration change must resize the main column and move the downloads and version
     * notes between the right and main columns.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void splitsIntoTwoColumnsOnAWideTabletInLandscape() {
        ActivityController<AddonDetailActivity> controller = openDetail(addon("101"));
        assertColumns(controller.get(), 768, View.VISIBLE, R.id.download_layout_sub);

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        controller.configurationChange();
        assertColumns(controller.get(), 720, View.GONE, R.id.download_layout_main);

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        controller.configurationChange();
        assertColumns(controller.get(), 768, View.VISIBLE, R.id.download_layout_sub);
    }

    /**
     * Builds one gallery entry: a thumbnail url on the test server plus a nested map stored under
     * kind, such as video with a url or youtube with an id.
     */
    private HashMap galleryEntry(String kind, String key, String value) {
        HashMap video = new HashMap();
        video.put(key, value);
        HashMap entry = new HashMap();
        entry.put("url", server.getAddress() + "/files/icon.png");
        entry.put(kind, video);
        return entry;
    }

    /**
     * Adds two video entries and one linked clip to addon 102's gallery, so seeing three views
     * shows there is one view per entry.
     */
    @Test
    public void playsAGalleryVideoInItsViewAndLoopsIt() {
        HashMap info = addon("102");
        ((List) info.get("images")).add(galleryEntry("video", "url", server.getAddress() + "/files/clip.mp4"));
        ((List) info.get("images")).add(galleryEntry("video", "url", server.getAddress() + "/files/clip2.mp4"));
        ((List) info.get("images")).add(galleryEntry("youtube", "id", "abc123"));
        AddonDetailActivity detail = openDetail(info).get();

        ViewGroup gallery = detail.findViewById(R.id.layout_thumbnails);
        assertEquals("each video entry has its own view", 3, gallery.getChildCount());
        // The linked clip's play button starts a VIEW intent for the watch page built from its id;
        // the second video's button loads clip2 into its own VideoView, not the first one's.
        gallery.getChildAt(2).findViewById(R.id.item_btn_play).performClick();
        assertEquals("https://www.youtube.com/watch?v=abc123", shadowOf(detail).getNextStartedActivity().getDataString());
        gallery.getChildAt(1).findViewById(R.id.item_btn_play).performClick();
        assertEquals(server.getAddress() + "/files/clip2.mp4", shadowOf((VideoView) gallery.getChildAt(1).findViewById(R.id.item_video)).getVideoURIString());

        View item = gallery.getChildAt(0);
        VideoView videoView = item.findViewById(R.id.item_video);
        View progress = item.findViewById(R.id.item_progress);
        item.findViewById(R.id.item_btn_play).performClick();
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowVideoView player = shadowOf(videoView);
        assertEquals(server.getAddress() + "/files/clip.mp4", player.getVideoURIString());

        // Calling the prepared listener by hand hides the spinner and starts playback; after a
        // pause, the completion listener starts it again, which is how looping is checked.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        videoView.pause();
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
