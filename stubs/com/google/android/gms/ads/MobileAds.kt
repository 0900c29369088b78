// Stand-in for the Google Mobile Ads SDK: no ad network is reached. Loads succeed on the main
// looper after the call returns, and shown ads draw nothing.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    /**
     * Takes no InitializationStatus argument, unlike the SDK's callback.
     */
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Ads.post { listener.onInitializationComplete() }
    }
}
