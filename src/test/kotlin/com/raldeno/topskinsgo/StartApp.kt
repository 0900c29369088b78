/*
 * Follows the activities the app starts, one at a time. Each step takes the intent the current
 * activity started, builds the activity it names with that intent, and prints the step. The loop
 * ends when ten seconds pass with no new start. Then the visible, non-blank texts of the final
 * screen's view tree are printed in layout order.
 */
package com.raldeno.topskinsgo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import localstorage.StorageServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a launcher would, under Robolectric: LoadActivity with the stand-ins' data and
 * the local storage server, then each activity that one starts, printing the screen it reaches.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StorageServer.base
        var activity: Activity = Robolectric.buildActivity(LoadActivity::class.java, Intent()).setup().get()
        println("Started ${activity.javaClass.simpleName}")
        while (true) {
            val current = activity
            try {
                // waitUntil fails with an AssertionError when no screen is started within ten
                // seconds; here that is the loop's normal end.
                waitUntil("another screen") { shadowOf(current).peekNextStartedActivity() != null }
            } catch (e: AssertionError) {
                break
            }
            // peek left the intent queued; nextStartedActivity now takes it.
            val next = shadowOf(current).nextStartedActivity
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
            println("${current.javaClass.simpleName} opened ${type.simpleName}")
        }
        println("Screen reached: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    /**
     * Depth-first walk; a view that is not visible hides all of its children as well.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
