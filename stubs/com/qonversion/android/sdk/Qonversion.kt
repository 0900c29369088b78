// Stand-in for the subscriptions SDK: no store is reached. Nothing is paid for: no permission is
// granted unless a test's own call puts one in grantedPermissions.
package com.qonversion.android.sdk

import android.app.Activity
import com.qonversion.android.sdk.dto.QPermission

class QonversionError(val description: String)

interface QonversionPermissionsCallback {
    fun onSuccess(permissions: Map<String, QPermission>)
    fun onError(error: QonversionError)
}

object Qonversion {
    val grantedPermissions = mutableMapOf<String, QPermission>()

    fun checkPermissions(callback: QonversionPermissionsCallback) {
        callback.onSuccess(grantedPermissions.toMap())
    }

    /** The store's answer: the granted permissions if the product's one is active, else a refusal. */
    fun purchase(context: Activity, productId: String, callback: QonversionPermissionsCallback) {
        // Any active permission counts, whatever productId names; the id only goes into the error
        // text.
        if (grantedPermissions.values.any { it.isActive }) {
            callback.onSuccess(grantedPermissions.toMap())
        } else {
            callback.onError(QonversionError("The purchase of $productId was not completed"))
        }
    }
}
