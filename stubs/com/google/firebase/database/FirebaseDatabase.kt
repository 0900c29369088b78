// Stand-in for the Firebase Realtime Database: a small working replacement that holds the JSON tree
// of a data file (system property firebase.database, by default stubs/database.json) and hands each
// listener the value at its path on the main looper, null where there is none.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.io.File
import java.lang.reflect.ParameterizedType
import org.json.JSONObject

class FirebaseDatabase private constructor(private val tree: JSONObject) {
    val reference: DatabaseReference
        get() = DatabaseReference(tree, emptyList())

    companion object {
        private val shared by lazy {
            val file = File(System.getProperty("firebase.database", "stubs/database.json"))
            FirebaseDatabase(JSONObject(file.readText()))
        }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared
    }
}

class DatabaseReference internal constructor(private val tree: JSONObject, private val path: List<String>) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(tree, path + pathString.split("/").filter { it.isNotEmpty() })

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        // onCancelled is never called in this stub; every read is answered.
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(value())) }
    }

    private fun value(): Any? {
        var node: Any? = tree
        for (key in path) {
            node = (node as? JSONObject)?.opt(key)
        }
        return if (node == JSONObject.NULL) null else node
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError

/** Subclassed anonymously so that the type it names can be read back at run time. */
abstract class GenericTypeIndicator<T>

class DataSnapshot internal constructor(private val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: GenericTypeIndicator<T>): T? {
        val target = (type.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        val number = value as? Number
        // Only numbers are converted to the named type; JSON objects and arrays come back as
        // org.json values, where the SDK builds maps, lists or objects.
        return when {
            number != null && target == Int::class.javaObjectType -> number.toInt()
            number != null && target == Long::class.javaObjectType -> number.toLong()
            number != null && target == Double::class.javaObjectType -> number.toDouble()
            else -> value
        } as T?
    }
}
