// Stand-in for Google Mobile Ads' PublisherAdRequest (com.google.android.gms:play-services-ads, not
// served): an empty request.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
