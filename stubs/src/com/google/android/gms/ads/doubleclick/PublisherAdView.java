// Stand-in for Google Mobile Ads' PublisherAdView (com.google.android.gms:play-services-ads, not
// served): an empty FrameLayout that loads no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private AdSize[] adSizes;
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads nothing: the view stays empty. */
    public void loadAd(PublisherAdRequest request) {
    }
}
