/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. Every load reports no fill.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    public abstract static class Callback {
        public void onRewardedAdOpened() {
        }

        public void onUserEarnedReward() {
        }

        public void onRewardedAdClosed() {
        }
    }

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, AdListener adListener) {
        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing, so no Callback method is ever called; the SDK shows the ad.
     */
    public void show(Activity activity, Callback callback) {
    }
}
