// Stand-in for Firebase Storage's client: the app only names a reference with it. Its files are
// fetched by URL, and the local storage server (localstorage.StorageServer) answers those.
package com.google.firebase.storage

/**
 * Holds only the path, with none of the SDK's download or upload calls.
 */
class StorageReference internal constructor(val path: String)

class FirebaseStorage private constructor() {
    fun getReference(location: String): StorageReference = StorageReference(location)

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
