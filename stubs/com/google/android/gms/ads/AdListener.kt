// Stand-in for the Google Mobile Ads SDK's interstitial listener.
package com.google.android.gms.ads

/**
 * Only onAdLoaded here; the SDK's listener also has failure, open and close callbacks.
 */
abstract class AdListener {
    open fun onAdLoaded() {
    }
}
