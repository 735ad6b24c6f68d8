/*
 * Robolectric test of the app's start screen, run against the local AddonServer. It waits for
 * MainActivity to list the server's three addons, then taps one. By default it taps the first;
 * -Dstart.addon can choose another by title or id. It opens the detail screen with the info
 * MainActivity passed on and prints the texts both screens show. It then returns an edited copy as
 * UPDATE_INFO and checks that the list shows the change in place.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.minecraftaddons.adams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The start: MainActivity lists the server's addons and a tap opens one. Run alone (see README), it
 * opens the addon named by the system property start.addon and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void listsTheAddonsAndOpensTheTappedOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        // The list fills only after the fetch returns, so the wait is for all three entries.
        waitFor(() -> list.getAdapter().getCount() == 3);
        List<String> titles = texts(list);
        System.out.println("MainActivity: " + titles);
        assertEquals("Stone Tools", list.getAdapter().getItem(0));

        // The default empty string matches no title or id, so position stays 0; if several addons
        // match, the last one wins.
        String wanted = System.getProperty("start.addon", "");
        int position = 0;
        // Ids run 101 to 103; for example start.addon=102 matches when i is 1, so position becomes
        // 1.
        for (int i = 0; i < 3; i++) {
            HashMap addon = addon(String.valueOf(101 + i));
            if (wanted.equals(addon.get("title")) || wanted.equals(addon.get("id"))) position = i;
        }
        list.performItemClick(null, position, position);
        // MainActivity opens the detail screen for a result, with the tapped addon's HashMap under
        // EXTRA_INFO.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        HashMap info = (HashMap) opened.intent.getSerializableExtra("EXTRA_INFO");
        assertEquals(list.getAdapter().getItem(position), info.get("title"));

        // The detail screen is built from the map taken out of that intent, so it sees exactly
        // what MainActivity passed on.
        AddonDetailActivity detail = openDetail(info).get();
        System.out.println("AddonDetailActivity: " + texts(detail.getWindow().getDecorView()));
        assertEquals(info.get("title"), texts(detail.findViewById(R.id.top_bar_container)).get(1));

        // Plays the detail screen's close: an edited info map goes back as UPDATE_INFO, and the
        // list entry at the same position takes the new title.
        info.put("title", "Stone Tools 2");
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", info));
        assertEquals("Stone Tools 2", list.getAdapter().getItem(position));
    }
}
