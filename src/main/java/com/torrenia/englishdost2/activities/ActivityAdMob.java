package com.torrenia.englishdost2.activities;

import android.os.Bundle;
import android.view.View;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Base of the exit pages: holds the interstitial ad that may be shown before a button's action.
 */
public class ActivityAdMob extends ActivityBase {

    protected InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        if (this instanceof InterstitialAdListener) {
            interstitialAd.setAdListener((InterstitialAdListener) this);
        }
        interstitialAd.loadAd();
    }

    /**
     * Shows the loaded interstitial instead of running the click; returns false when no ad is
     * ready, so the caller goes on with the click itself.
     */
    public boolean showAdOnClick(View view) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            return interstitialAd.show();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
