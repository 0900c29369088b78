/*
 * Supplies a download's destination by reading the shared reference on each call, so its target
 * can change after construction.
 */
package com.raldeno.topskinsgo

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File
import kotlin.jvm.internal.Ref

class DownloadDestination(private val file: Ref.ObjectRef<File>): (Response, Request) -> File {
    override fun invoke(response: Response, request: Request): File {
        return file.element
    }
}
