/*
 * Holds the app's one interstitial and a list of native ads, both loaded by init only when ads are
 * enabled. showInterstitial either shows the interstitial or reports dismissal at once; both paths
 * go through notifyDismiss, which calls a stored listener at most once. getNativeAds wraps a
 * loaded native ad under ADMOB_ITEM, and populateAdView binds its headline to an ad view.
 * isEnabled is checked again when showing, so a stored IS_REMOVED_ADS takes effect without
 * reloading.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.widget.TextView;

import com.dradevik.mcpeaddons.util.Dimens;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.minecraftaddons.adams.R;

import java.util.ArrayList;
import java.util.HashMap;

import utils.Logger;
import utils.NativeAdLoader;
import utils.PreferenceStore;

/**
 * The interstitial ads, and the native ads that were loaded for the content screens.
 */
public class FullscreenAdManager {

    public interface FullscreenAdDismissListener {
        void onDismiss();
    }

    private static FullscreenAdManager instance;

    private InterstitialAd interstitialAd;
    private FullscreenAdDismissListener dismissListener;
    private final ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<>();

    public static synchronized FullscreenAdManager getInstance() {
        if (instance == null) {
            instance = new FullscreenAdManager();
        }
        return instance;
    }

    /**
     * Ads are on unless the build turns them off or the user removed them.
     */
    public boolean isEnabled(Context context) {
        return AppConfig.adsEnabled && !PreferenceStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);
    }

    /**
     * Loads the interstitial that showInterstitial shows, and a native ad for getNativeAds.
     */
    public void init(Context context) {
        if (!isEnabled(context)) return;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log(Logger.getTag(), "ADS] [Interstitial] failed to load : " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // The only route by which a shown ad reports dismissal.
                notifyDismiss();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Asks for one native ad. Each ad delivered is appended, so calling init again grows the
        // list.
        new NativeAdLoader(1, nativeAd -> nativeAds.add(nativeAd)).load(context.getString(R.string.admob_native_advanced_unit_id));
    }

    /**
     * Shows the loaded interstitial with probability ratio. The listener, which may be null, hears
     * when the ad is closed, or at once when none is shown.
     */
    public void showInterstitial(Context context, double ratio, FullscreenAdDismissListener listener) {
        // Stored before showing so that onAdClosed, arriving later, knows whom to tell. A second
        // call before the ad closes replaces the first listener.
        dismissListener = listener;
        // isInRatio makes the draw: a ratio of 0.3 shows a loaded ad about three times in ten.
        if (isEnabled(context) && interstitialAd != null && interstitialAd.isLoaded() && Dimens.isInRatio(ratio)) {
            interstitialAd.show();
            return;
        }
        notifyDismiss();
    }

    private void notifyDismiss() {
        // The field is cleared before the call, so a listener that starts another showInterstitial
        // keeps its new listener, and no listener runs twice.
        FullscreenAdDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * The native ad that init loaded at index, or the newest for -1, as ADMOB_ITEM; null when there
     * is none.
     */
    public HashMap getNativeAds(Context context, int index) {
        // -1 picks the last ad; with an empty list position becomes -1 and the method returns
        // null.
        int position = index >= 0 ? index : nativeAds.size() - 1;
        if (position < 0 || position >= nativeAds.size() || !isEnabled(context)) {
            return null;
        }
        HashMap info = new HashMap();
        info.put("ADMOB_ITEM", nativeAds.get(position));
        return info;
    }

    public void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);
        adView.setNativeAd(nativeAd);
    }
}
