/*
 * Loads and shows the app's ads. attachBanner puts a banner into a container, initAds loads one
 * rewarded ad into a static field, and showRewardedAd plays that ad over the Activity held by the
 * current instance. The loaded ad and the listener are static, so every instance shares them.
 * initAds must succeed before showRewardedAd can show anything, and a shown ad is dropped when it
 * closes, so the next showing needs another initAds call.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.dradevik.mcpeaddons.FullscreenAdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.minecraftaddons.adams.R;

/**
 * The banner and the rewarded ad.
 */
public class AdHelper {

    /**
     * Callbacks for one showing of the rewarded ad: onShown when it opens, onComplete when the
     * reward is earned, and onClose when it is dismissed.
     */
    public interface RewardedAdListener {
        void onShown();

        void onClose();

        void onComplete();
    }

    private static AdHelper instance;
    /**
     * Set only when a load succeeds and cleared when the ad closes; null means nothing is ready to
     * show.
     */
    private static RewardedAd rewardedAd;
    /**
     * Static because the show callbacks read it when they fire, so they reach whichever listener
     * reset installed last.
     */
    private static RewardedAdListener rewardedAdListener;

    private final Activity activity;

    private AdHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps one instance per Activity: a call with a different context replaces it, so ads show
     * over the activity passed in most recently. The context must be an Activity for the cast.
     */
    public static AdHelper getInstance(Context context) {
        if (instance == null || instance.activity != context) {
            instance = new AdHelper((Activity) context);
        }
        return instance;
    }

    /**
     * Replaces the listener that the rewarded ad reports to; null drops the one an earlier ad
     * left.
     */
    public static void reset(RewardedAdListener listener) {
        rewardedAdListener = listener;
    }

    /**
     * Loads a banner into container, unless ads are off or removed.
     */
    public static void attachBanner(FrameLayout container) {
        // Returns before creating any view, so with ads off the container keeps what it already
        // held.
        if (!FullscreenAdManager.getInstance().isEnabled(container.getContext())) return;
        AdView adView = new AdView(container.getContext());
        adView.setAdUnitId(container.getContext().getString(R.string.admob_banner_unit_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log(Logger.getTag(), "ADS] [Banner] failed to load : " + errorCode);
            }
        });
        // Clearing the container first means repeated calls leave one banner rather than a stack
        // of them.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the rewarded ad that showRewardedAd shows, unless ads are off or removed.
     */
    public static void initAds(Activity activity) {
        if (!FullscreenAdManager.getInstance().isEnabled(activity)) return;
        RewardedAd ad = new RewardedAd(activity, activity.getString(R.string.admob_rewarded_unit_id));
        ad.loadAd(new AdRequest.Builder().build(), new AdListener() {
            @Override
            public void onAdLoaded() {
                // Only a loaded ad is stored, so a failed or pending load leaves the previous
                // value and showRewardedAd keeps using the fallback.
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log(Logger.getTag(), "ADS] [Rewarded] failed to load : " + errorCode);
            }
        });
    }

    /**
     * Shows the loaded rewarded ad to listener; with none loaded, fallback runs instead.
     */
    public void showRewardedAd(RewardedAdListener listener, Runnable fallback) {
        // Both checks are needed: the field is null before any load and after a close, and a
        // stored ad is asked again whether it is still loaded.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            fallback.run();
            return;
        }
        // Installs the listener before showing, so this ad's callbacks reach it and not one left
        // by an earlier ad; the fallback path leaves the old listener in place.
        reset(listener);
        rewardedAd.show(activity, new RewardedAd.Callback() {
            @Override
            public void onRewardedAdOpened() {
                if (rewardedAdListener != null) rewardedAdListener.onShown();
            }

            @Override
            public void onUserEarnedReward() {
                if (rewardedAdListener != null) rewardedAdListener.onComplete();
            }

            @Override
            public void onRewardedAdClosed() {
                if (rewardedAdListener != null) rewardedAdListener.onClose();
                // Drops the shown ad, so later calls run the fallback until initAds loads a new
                // one.
                rewardedAd = null;
            }
        });
    }
}
