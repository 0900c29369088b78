// Stand-in for the in-app billing library: no store is reached. It owns nothing, reports its
// initialisation and never reports a purchase by itself.
package com.anjlab.android.iab.v3

import android.content.Context
import android.content.Intent

class TransactionDetails

class BillingProcessor(context: Context, licenseKey: String, private val handler: IBillingHandler) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    fun initialize() {
        // Reports initialisation at once, inside initialize; the library waits to connect to the
        // billing service first.
        handler.onBillingInitialized()
    }

    fun loadOwnedPurchasesFromGoogle(): Boolean = false

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun release() {
    }
}
