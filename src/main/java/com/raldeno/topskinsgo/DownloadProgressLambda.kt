package com.raldeno.topskinsgo

import android.util.Log
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

object DownloadProgressLambda : Lambda<Unit>(2), Function2<Long, Long, Unit> {
    /**
     * Only logs that a download is in progress; both byte counts are ignored.
     */
    override fun invoke(readBytes: Long, totalBytes: Long) {
        Log.i("tag","downloading")
    }
}
