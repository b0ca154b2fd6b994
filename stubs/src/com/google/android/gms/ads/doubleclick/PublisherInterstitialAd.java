// Stand-in for Google Mobile Ads' PublisherInterstitialAd (com.google.android.gms:play-services-ads,
// not served): loadAd loads nothing and tells the listener onAdFailedToLoad; an ad that never
// loaded is not loaded, and show does nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    /** The error code reported for a request that found no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Nothing was loaded, so there is nothing to show. */
    public void show() {
    }
}
