// Stand-in for the Google Mobile Ads SDK: a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * The builder takes no keywords or targeting, unlike the SDK's.
     */
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
