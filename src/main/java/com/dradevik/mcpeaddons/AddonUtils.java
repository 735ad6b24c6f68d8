/*
 * Holds stateless static helpers shared by the screens. compareVersions compares dotted version
 * strings numerically, and lowerVersion, higherVersion and needsUpdate build on it. The installed
 * game version comes from the package manager. The rest turn tag maps into coloured labels, urls
 * into row keys, and counts or sizes into short text.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minecraftaddons.adams.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import utils.Logger;
import utils.TypeConverter;

/**
 * Addon rules shared by the screens: game versions, tags, download keys and number formats.
 */
public class AddonUtils {

    /**
     * The installed game's version name, or null when the game is not installed.
     */
    public static String getInstalledVersion(Context context) {
        try {
            // A package lookup; NameNotFoundException is how the package manager says the game is
            // absent.
            return context.getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The entry of the server's version list marked "default", or null.
     */
    public static Map findDefaultVersion(List serverVersions) {
        for (Object obj : serverVersions) {
            // Skips entries that are not maps. "default" must be Boolean TRUE, so the string
            // "true" does not count. The first match wins.
            if (obj instanceof Map && Boolean.TRUE.equals(((Map) obj).get("default"))) {
                return (Map) obj;
            }
        }
        return null;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0; for example
     * 1.10 is above 1.9 and 1.2 equals 1.2.0.
     */
    static int compareVersions(String a, String b) {
        // split takes a regex, so the dot is escaped. The loop runs to the longer length, letting
        // "1.2" meet "1.2.0".
        String[] partsA = a.split("\\."), partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // Parts are compared as numbers, so 10 beats 9, where string order would put "9"
            // first.
            int diff = Long.compare(versionPart(partsA, i), versionPart(partsB, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Cuts from the first non-digit to the end: "3b" gives 3, "12-rc" gives 12 and "beta"
        // gives 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }

    public static String lowerVersion(String a, String b) {
        // On a tie a is returned; higherVersion does the same.
        return compareVersions(a, b) <= 0 ? a : b;
    }

    public static String higherVersion(String a, String b) {
        return compareVersions(a, b) >= 0 ? a : b;
    }

    /**
     * True when the installed version is below the required one, or no game is installed.
     */
    public static boolean needsUpdate(String requiredVersion, String installedVersion) {
        // For example, required 1.16.0 and installed 1.14.60 compare below zero, so this returns
        // true.
        return installedVersion == null || compareVersions(installedVersion, requiredVersion) < 0;
    }

    /**
     * Adds a tag label with the tag's "title", coloured by its "color".
     */
    public static void addTagView(Context context, Map tagInfo, ViewGroup layout) {
        // Inflated without attaching so that it takes its layout params from layout; it is added
        // at the end.
        View tagLayout = LayoutInflater.from(context).inflate(R.layout.item_tag_type, layout, false);
        TextView tagTitle = (TextView) tagLayout.findViewById(R.id.txt_type);
        tagTitle.setText(TypeConverter.convert(tagInfo.get("title"), String.class, ""));
        try {
            // A missing color falls back to grey. A malformed one makes parseColor throw, which is
            // logged, and the label is still added with its default background.
            int color = Color.parseColor(TypeConverter.convert(tagInfo.get("color"), String.class, "#9b9b9b"));
            tagTitle.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        } catch (IllegalArgumentException ex) {
            Logger.error(Logger.getTag(), "Tag color : " + tagInfo.get("color"));
        }
        layout.addView(tagLayout);
    }

    /**
     * The key a download url's row is kept under.
     */
    public static String toDownloadKey(String url) {
        return url.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
    }

    /**
     * Shows the addon's title as the screen's title.
     */
    public static void applyAddonInfo(Context context, Map map) {
        // Only an Activity has a title; other contexts are ignored.
        if (context instanceof Activity) {
            ((Activity) context).setTitle(TypeConverter.convert(map.get("title"), String.class, ""));
        }
    }

    /**
     * For example 999 gives "999" and 1234 gives "1.2K"; unabbreviated, 1234 gives "1,234".
     */
    public static String formatCount(long count, boolean abbreviate) {
        if (!abbreviate) return String.format(Locale.US, "%,d", count);
        if (count < 1000) return String.valueOf(count);
        // exp is the largest power of 1000 not above count: for 1234 the log ratio is about 1.03,
        // so exp is 1, and 1.234 prints as "1.2" with 'K'.
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "KMBT".charAt(exp - 1));
    }

    /**
     * For example 2048 bytes give "2.0 kB" in SI units and "2.0 KiB" in binary units.
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // For 2048 in binary units the log ratio is 1.1, so exp is 1, the prefix is "K" plus "i",
        // and 2048/1024 prints as "2.0 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
