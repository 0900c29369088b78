// Stand-in for the Google Mobile Ads SDK's interstitial: a load always succeeds, reported to the
// listener set when it lands; showing draws nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Ads.post { adListener?.onAdLoaded() }
    }

    fun show() {
    }
}
