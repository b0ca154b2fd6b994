// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms:play-services-ads, not
// served). The stand-in ads load nothing, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
