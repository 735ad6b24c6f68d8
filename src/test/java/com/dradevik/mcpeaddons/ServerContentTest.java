/*
 * Robolectric tests of what the detail screen fetches itself from the local AddonServer. Opened
 * with only an ADDONID extra and no EXTRA_INFO, it must load the addon by id. It closes with a
 * toast when there is no id, and it shows the server's own message for an unknown id. A last test
 * turns translation on and checks that the description is rewritten. The default locale is saved
 * when each test instance is made and restored after each test, since the translation test changes
 * it.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.minecraftaddons.adams.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * What the screen fetches from the server: an addon opened by id, and the description translated.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerContentTest extends TestSupport {

    /**
     * JUnit makes a new instance for each test method, so this is read before that test can change
     * the locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private AddonDetailActivity openById(String addonId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class);
        // A null id leaves the extra out entirely rather than storing a null, which is the case
        // closesWithoutAnId covers.
        if (addonId != null) intent.putExtra("ADDONID", addonId);
        return Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
    }

    @Test
    public void fetchesAndShowsAnAddonById() throws Exception {
        AddonDetailActivity activity = openById("102");
        TextView title = activity.findViewById(R.id.txt_title);
        // The title only appears once the fetch has returned, hence the wait; the content block's
        // second shown text then reads "(World) - 50 B" for addon 102.
        waitFor(() -> title.getText().toString().equals("Sky Island"));
        assertEquals("(World) - 50 B", texts(activity.contentDownloadLayout).get(1));
    }

    @Test
    public void closesWithoutAnId() {
        AddonDetailActivity activity = openById(null);
        // With no id there is nothing to fetch, so the toast and finish happen during setup and no
        // waiting is needed.
        assertEquals("Failed to load data.. Please try again..", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheServersMessageForAnUnknownId() throws Exception {
        openById("999");
        // Addon 999 is unknown to the server, and the screen shows the server's message word for
        // word as a toast.
        waitFor(() -> "No addon with id 999".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void translatesTheDescriptionPhrases() throws Exception {
        // A Korean default locale together with PREF_TRANSLATE_ENABLE in PREF_MCPE_ADDONS makes
        // the options dialog offer a third entry, "Translate to ...".
        Locale.setDefault(Locale.KOREAN);
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE)
                .edit().putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
        AddonDetailActivity activity = openDetail(addon("101")).get();

        activity.findViewById(R.id.btn_right).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(3, options.getAdapter().getCount());
        String translate = (String) options.getAdapter().getItem(2);
        assertTrue(translate, translate.startsWith("Translate to "));
        shadowOf(options).performItemClick(2);

        // Only some phrases of the description are replaced, and the sentence around them stays
        // English.
        waitFor(() -> activity.descText.getText().toString().equals("Adds a 돌 망치 and a 돌 톱. Read the guide before you craft them."));
    }
}
