/*
 * Sets up the process: onCreate starts Fresco and PreferenceStore before any activity runs, so
 * code elsewhere, such as the ad check's preference read, finds them ready. The static helpers
 * read screen traits from the current configuration.
 */
package com.dradevik.mcpeaddons;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;

import utils.PreferenceStore;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        PreferenceStore.init(this);
    }

    /**
     * A tablet is a screen whose smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
