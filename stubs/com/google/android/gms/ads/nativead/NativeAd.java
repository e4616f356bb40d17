// Stand-in for the ad SDK, not the real one.
package com.google.android.gms.ads.nativead;

/**
 * Unlike the real abstract class, this one can be constructed directly with any text.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private String headline;
    private String body;

    public NativeAd(String headline, String body) {
        this.headline = headline;
        this.body = body;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    /** Releases the ad: it has no content after this. */
    public void destroy() {
        headline = null;
        body = null;
    }
}
