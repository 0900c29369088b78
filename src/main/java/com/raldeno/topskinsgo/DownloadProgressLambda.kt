/*
 * Progress callback that ignores both byte counts and only logs each call.
 */
package com.raldeno.topskinsgo

import android.util.Log

object DownloadProgressLambda : (Long, Long) -> Unit {
    override fun invoke(readBytes: Long, totalBytes: Long) {
        Log.i("tag","downloading")
    }
}
