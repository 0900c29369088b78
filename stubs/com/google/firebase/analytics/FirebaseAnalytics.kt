// Stand-in for Firebase Analytics: nothing is sent; the events it is given are kept in order.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<String>()

    fun logEvent(name: String, params: Bundle?) {
        // Only the name is kept; params are dropped.
        events.add(name)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
