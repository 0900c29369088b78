package com.raldeno.topskinsgo

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class DownloadDestination(private val file: Ref.ObjectRef<File>):
    Lambda<File>(2),Function2<Response, Request, File>{
    /**
     * Ignores the response and request and returns whatever file the shared reference holds when
     * called.
     */
    override fun invoke(response: Response, url: Request): File {
        return file.element
    }
}
