// Stand-in for the ad SDK, not the real one.
package com.google.android.gms.ads;

/**
 * Only onAdFailedToLoad exists here; the SDK's AdListener also offers onAdLoaded and other hooks.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
