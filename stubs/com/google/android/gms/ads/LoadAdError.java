// Stand-in for the ad SDK, not the real one.
package com.google.android.gms.ads;

/**
 * Carries no error code or message, unlike the real class.
 */
public class LoadAdError {
}
