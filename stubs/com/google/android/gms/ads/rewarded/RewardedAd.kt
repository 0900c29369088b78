// Stand-in for the Google Mobile Ads SDK's rewarded ad: a load always succeeds on the main looper,
// and showing opens the ad, earns its reward and closes it, through the callback.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.Ads
import com.google.android.gms.ads.LoadAdError

interface RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {
    }

    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {
    }
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {
    }

    open fun onRewardedAdClosed() {
    }

    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdFailedToShow(adError: AdError) {
    }
}

class RewardedAd(context: Context, adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Ads.post {
            isLoaded = true
            callback.onRewardedAdLoaded()
        }
    }

    fun show(activity: Activity, callback: RewardedAdCallback, immersive: Boolean) {
        // All three callbacks run before show returns, and immersive is ignored; the SDK reports
        // them while the user watches.
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(object : RewardItem {})
        callback.onRewardedAdClosed()
    }
}
