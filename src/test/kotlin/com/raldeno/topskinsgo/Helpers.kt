/*
 * Shared helpers for the Robolectric tests: they store settings and the catalogue JSON, open
 * activities, tap rows and follow started activities. Results from app threads and Glide arrive
 * through the main looper. waitUntil idles the looper and polls a condition, and the other helpers
 * use it so that they return only when a screen is ready.
 */
package com.raldeno.topskinsgo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import localstorage.StorageServer
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the app's threads and Glide's bring the condition about. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Ten-second limit. Each pass idles the looper, checks the condition, then sleeps 10 ms so
    // other threads can post.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * A getter, so each use reads the current test application's preferences.
 */
val settings: SharedPreferences
    get() = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)

/** Stores the served catalogue as LoadActivity does and opens the main screen on its first category. */
fun openCatalogue(subscribed: Boolean, json: String = URL("${StorageServer.base}/info.json").readText()): MainActivity {
    // Stored before the activity is built, because MainActivity reads subscribed only in onCreate;
    // commit writes synchronously.
    settings.edit().putString("json", json).putBoolean("subscribed", subscribed).commit()
    // setup runs the activity through create, start and resume, which shows the first skins
    // category.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil("the first category") { main.shown.categoryShown() }
    return main
}

/** A load ends with the list published and the progress bar hidden, on the main thread. */
fun BaseFragment.categoryShown() = loaded && progressBar.visibility == View.GONE

/** Starts the app at LoadActivity with the storage server and waits until it opens the first screen. */
fun launchApp(): LoadActivity {
    StorageServer.base
    val load = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
    waitUntil("the load screen to finish") { load.isFinishing }
    return load
}

/** Taps the list's row at the position, as a user would. */
fun BaseFragment.tapRow(position: Int) = list.performItemClick(adapter.getView(position, null, list), position, 0)

/** Opens the screen that the activity started last, as Android would. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    // Takes the last started intent off the queue, checks its target and builds that activity with
    // the same intent, so its extras arrive.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}
