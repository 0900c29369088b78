// Stand-in for the Google Mobile Ads SDK: its answers arrive on the main looper, as the real ones do.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

internal object Ads {
    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
