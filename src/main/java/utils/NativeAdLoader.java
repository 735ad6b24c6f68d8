/*
 * Requests a batch of native ads for one ad unit and passes each ad to the current listener as it
 * arrives. renderAd then inflates the native ad layout, has FullscreenAdManager fill it from the
 * ad, and swaps it into a container. setOnAdLoaded can replace the listener at any time, including
 * while a load is running.
 */
package utils;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dradevik.mcpeaddons.FullscreenAdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.minecraftaddons.adams.R;

/**
 * Loads native ads and hands each loaded one to its listener.
 */
public class NativeAdLoader {

    public interface OnAdLoadedListener {
        void onAdLoaded(UnifiedNativeAd nativeAd);
    }

    private final int adCount;
    /**
     * Not final: the load callback reads this field when each ad arrives, so a listener set after
     * load still receives that load's ads, and null drops them silently.
     */
    private OnAdLoadedListener onAdLoaded;

    public NativeAdLoader(int adCount, OnAdLoadedListener onAdLoaded) {
        this.adCount = adCount;
        this.onAdLoaded = onAdLoaded;
    }

    public void setOnAdLoaded(OnAdLoadedListener onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public void load(String adUnitId) {
        AdLoader adLoader = new AdLoader.Builder(adUnitId)
                .forUnifiedNativeAd(nativeAd -> {
                    if (onAdLoaded != null) onAdLoaded.onAdLoaded(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.log(Logger.getTag(), "ADS] [Native] failed to load : " + errorCode);
                    }
                })
                .build();
        // adCount ads are requested in one call, and each arrives separately through the
        // forUnifiedNativeAd callback, so the listener may run several times per load.
        adLoader.loadAds(new AdRequest.Builder().build(), adCount);
    }

    /**
     * Shows the ad in container, in place of what it held.
     */
    public void renderAd(FrameLayout container, UnifiedNativeAd nativeAd) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_admob_native_unified, container, false);
        FullscreenAdManager.getInstance().populateAdView(nativeAd, adView);
        container.removeAllViews();
        container.addView(adView);
    }
}
