/*
 * Robolectric tests for how the detail screen renders an addon's info, plus direct checks of
 * AddonUtils' version comparison and number formatting and of TypeConverter. Addon 101 is the
 * fully filled fixture used for the screen, and 102 checks the type row on its own.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minecraftaddons.adams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import utils.LinkSpan;
import utils.TypeConverter;

/**
 * The screen opened from an addon's full info; and the rules it shows them by.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest extends TestSupport {

    /**
     * Walks the screen for addon 101. It checks the title, a description with exactly one LinkSpan
     * over the word guide, the type labels, the stars, the counts, the new badge, the reference
     * link, two gallery thumbnails, and one Download row per file with its pack type and size.
     */
    @Test
    public void showsTheAddonFromItsInfo() {
        AddonDetailActivity activity = openDetail(addon("101")).get();

        assertEquals("Stone Tools", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        Spanned desc = (Spanned) activity.descText.getText();
        LinkSpan[] links = desc.getSpans(0, desc.length(), LinkSpan.class);
        assertEquals(1, links.length);
        assertEquals("guide", desc.subSequence(desc.getSpanStart(links[0]), desc.getSpanEnd(links[0])).toString());
        assertEquals(Arrays.asList("Tools", "Survival"), texts(activity.findViewById(R.id.layout_types)));

        ViewGroup stars = activity.findViewById(R.id.review_images);
        // The first four stars are selected and only the fourth is enabled; the fifth is neither.
        for (int i = 0; i < 5; i++) {
            ImageView star = (ImageView) stars.getChildAt(i);
            assertEquals("star " + (i + 1), i < 4, star.isSelected());
            assertEquals("star " + (i + 1), i == 3, star.isEnabled());
        }
        assertEquals("2", ((TextView) activity.findViewById(R.id.txt_review_count)).getText().toString());
        assertEquals("1.5K", ((TextView) activity.findViewById(R.id.txt_download_count)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge_new).getVisibility());
        assertTrue(activity.findViewById(R.id.badge_new).isSelected());
        assertEquals("Maker's page", ((TextView) activity.findViewById(R.id.txt_ref)).getText().toString());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.layout_thumbnails)).getChildCount());

        List<String> rows = texts(activity.contentDownloadLayout);
        // texts yields two strings per row, the button label and then the pack type with its size,
        // in row order.
        assertEquals(Arrays.asList("Download", "(Behavior pack) - 90 B", "Download", "(Resource pack) - 59 B"), rows);
    }

    @Test
    public void showsTheTypeLabelWithoutTags() {
        AddonDetailActivity activity = openDetail(addon("102")).get();
        assertEquals(Arrays.asList("MCWORLD"), texts(activity.findViewById(R.id.layout_types)));
    }

    /**
     * Versions are compared part by part as integers, so 1.16.20 is lower than 1.16.100 and 1.10
     * is higher than 1.9, where string order would say the opposite. needsUpdate(required,
     * installed) is false when the installed version is equal (even written as 1.16) or higher,
     * and true when no game version is known.
     */
    @Test
    public void comparesVersionsPartByPartAsNumbers() {
        assertEquals("1.16.20", AddonUtils.lowerVersion("1.16.100", "1.16.20"));
        assertEquals("1.10", AddonUtils.higherVersion("1.9", "1.10"));
        assertTrue(AddonUtils.needsUpdate("1.16.0", "1.14.60"));
        assertFalse(AddonUtils.needsUpdate("1.16.0", "1.16"));
        assertFalse(AddonUtils.needsUpdate("1.16.0", "1.16.0.2"));
        assertTrue("no game", AddonUtils.needsUpdate("1.16.0", null));
    }

    /**
     * formatCount with true leaves 999 as is and gives 2.5M for 2,500,000, while with false it
     * groups digits; formatSize's flag picks between the kB and KiB labels.
     */
    @Test
    public void formatsCountsAndSizes() {
        assertEquals("999", AddonUtils.formatCount(999, true));
        assertEquals("2.5M", AddonUtils.formatCount(2_500_000, true));
        assertEquals("1,520", AddonUtils.formatCount(1520, false));
        assertEquals("2.0 kB", AddonUtils.formatSize(2048, true));
        assertEquals("2.0 KiB", AddonUtils.formatSize(2048, false));
    }

    /**
     * Covers TypeConverter's paths: a numeric string to Integer via double, a double truncated to
     * Long and narrowed to Float, an unparsable string falling back to its default, and null
     * returning the default without any parsing.
     */
    @Test
    public void convertsNumbersWhateverTheirJsonType() {
        assertEquals(Integer.valueOf(2048), TypeConverter.convert("2048.0", Integer.class, 0));
        assertEquals(Long.valueOf(7), TypeConverter.convertTo(7.9, Long.class));
        assertEquals(Float.valueOf(3.5f), TypeConverter.convertTo(3.5, Float.class));
        assertEquals(Integer.valueOf(-1), TypeConverter.convert("n/a", Integer.class, -1));
        assertEquals("", TypeConverter.convert(null, String.class, ""));
    }
}
