/*
 * Handles a tap that offers a rewarded ad in exchange for opening an item's details. If the
 * fragment's rewardedAd has loaded, it is shown with a callback that records whether the user
 * earned the reward. When the ad closes, the dialog is cancelled and, only if the reward was
 * earned, an adShowed flag is saved and InfoActivity is started with the item's fields. A new
 * RewardedAd then replaces the fragment's one and starts loading, so a later tap has an ad to
 * show. A tap while no ad is loaded does nothing.
 */
package com.raldeno.topskinsgo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class ShowAdClickListener(
    private val fragment: BaseFragment,
    private val alertDialog: AlertDialog,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (fragment.rewardedAd.isLoaded) {
            // Requires the fragment to be attached to an activity; otherwise the !! throws.
            val activityContext: Activity = fragment.activity!!
            val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                // Set by onUserEarnedReward; if the ad is closed before the reward is earned it
                // stays false, and InfoActivity is not opened.
                var rewarded = false

                override fun onRewardedAdOpened() {
                }

                override fun onRewardedAdClosed() {
                    alertDialog.cancel()
                    if (rewarded) {
                        val sPref =
                            fragment.activity!!.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        sPref.edit().putBoolean("adShowed", true).apply()
                        val intent = Intent(fragment.activity!!, InfoActivity::class.java)
                        intent.putExtra("subscribed", true)
                        // The position indexes the adapter, which reads itemsFiltered, so the item
                        // opened is whichever sits at that position when the ad closes.
                        intent.putExtra("name", fragment.adapter.getItem(position)!!.name)
                        intent.putExtra("link", fragment.adapter.getItem(position)!!.downloadLink)
                        intent.putExtra(
                            "description",
                            fragment.adapter.getItem(position)!!.description
                        )
                        intent.putExtra(
                            "downloadName",
                            fragment.adapter.getItem(position)!!.downloadName
                        )
                        intent.putExtra("image", fragment.adapter.getItem(position)!!.imageLink)
                        intent.putExtra("dialogTheme", fragment.dialogTheme)
                        fragment.startActivity(intent)
                    }
                    // Load a fresh ad so the next dialog can show one
                    fragment.rewardedAd =
                        RewardedAd(fragment.activity!!, "ca-app-pub-0000000000000000/0000000000")
                    val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                        override fun onRewardedAdLoaded() {
                            rewarded = false
                        }

                        override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                        }
                    }
                    fragment.rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    rewarded = true
                }


                override fun onRewardedAdFailedToShow(adError: AdError) {
                }
            }
            fragment.rewardedAd.show(activityContext, adCallback,true)
        }
    }
}
