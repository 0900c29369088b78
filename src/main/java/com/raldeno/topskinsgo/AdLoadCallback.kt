/*
 * A rewarded-ad load callback whose loaded and failed-to-load handlers both do nothing, so load
 * results are ignored.
 */
package com.raldeno.topskinsgo

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class AdLoadCallback : RewardedAdLoadCallback() {

    override fun onRewardedAdLoaded() {
    }

    override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
    }
}
