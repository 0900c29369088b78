/*
 * Drives the app's subscription screens under Robolectric and checks what they show, which
 * analytics events they log and which activity they start next. Before every test, unpaid sets a
 * clean state: no granted permissions, an empty event list and fixed offer settings, all in place
 * before any screen is built. Qonversion.purchase succeeds only when some granted permission is
 * active, so a test that wants a paid purchase puts an active "Premium" entry into
 * grantedPermissions before the tap. Navigation is read from Robolectric's shadows: next gives the
 * intent a screen started, and isFinishing shows that the screen closed.
 */
package com.raldeno.topskinsgo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.firebase.analytics.FirebaseAnalytics
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.dto.QPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscribeTest {
    /**
     * getInstance always hands back one shared object, so this events list is the one the app's
     * logEvent calls fill, in call order.
     */
    private val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun unpaid() {
        // An active permission left over from a paid test would make every later purchase succeed.
        Qonversion.grantedPermissions.clear()
        analytics.events.clear()
        // commit writes synchronously, so a screen built afterwards already sees these values;
        // enable 0 hides the close button, as the second test shows.
        settings.edit().putString("description", "All skins").putString("buttonText", "Try it")
            .putInt("enable", 1).putInt("time", 0).commit()
    }

    /** Opens the subscribe screen of the type from the catalogue's info button. */
    private fun <T : Activity> fromInfoButton(type: Int, screen: Class<T>): T {
        // subscribeType picks the screen the info button leads to: 1 gives SubscribeActivity and 3
        // gives VideoSubscribeActivity in these tests.
        settings.edit().putInt("subscribeType", type).commit()
        val main = openCatalogue(false)
        main.findViewById<View>(R.id.searchButton).performClick()
        main.shown.info.performClick()
        return follow(main, screen)
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Robolectric removes the intent it returns, so a second call sees the next started activity,
     * or null once none is left.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Gives the resource id the image drawable, or with background true the background drawable,
     * was created from; without background the view must be an ImageView, or the cast throws.
     */
    private fun Activity.resource(id: Int, background: Boolean = false): Int {
        val view = findViewById<View>(id)
        return shadowOf(if (background) view.background else (view as ImageView).drawable).createdFromResId
    }

    @Test
    fun plainScreenShowsTheOfferPlaysItsVideoAndStaysOnAnUnpaidPurchase() {
        val screen = fromInfoButton(1, SubscribeActivity::class.java)
        assertEquals("All skins", screen.findViewById<TextView>(R.id.descriptionTextView).text)
        assertEquals("Try it", screen.findViewById<Button>(R.id.subscribe).text)
        val video = shadowOf(screen.findViewById<VideoView>(R.id.videoView))
        // Only the end of the URI is compared with the raw resource id, so the rest of the URI is
        // not checked.
        assertTrue(video.videoURIString.endsWith("/${R.raw.subscribe}"))
        waitUntil("the close button") { screen.findViewById<View>(R.id.cancel).visibility == View.VISIBLE }

        // Nothing is granted, so the purchase is refused: only the click event is logged, and the
        // screen stays open.
        screen.tap(R.id.subscribe)
        assertEquals(listOf("purchaseButtonClicked"), analytics.events)
        assertFalse(screen.isFinishing)
        screen.tap(R.id.policy)
        // The policy link starts a view intent; next consumes it, so the check after cancel sees
        // nothing left.
        assertEquals(Intent.ACTION_VIEW, screen.next()!!.action)

        screen.tap(R.id.cancel)
        assertTrue(screen.isFinishing)
        // Closing a screen opened from the catalogue starts no other activity.
        assertNull(screen.next())
    }

    @Test
    fun closeButtonFollowsEnableAndGoesOnToTheCatalogueWhenStarted() {
        settings.edit().putInt("enable", 0).commit()
        val hidden = Robolectric.buildActivity(SubscribeActivity::class.java).setup().get()
        // Sleeping and then idling the main looper runs whatever is posted by then, so the check
        // below sees more than the state right after setup.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.cancel).visibility)

        // With the start extra set to true, close goes on to MainActivity instead of only
        // finishing.
        val start = Intent(RuntimeEnvironment.getApplication(), SubscribeActivity::class.java).putExtra("start", true)
        val started = Robolectric.buildActivity(SubscribeActivity::class.java, start).setup().get()
        started.tap(R.id.cancel)
        assertEquals(MainActivity::class.java.name, started.next()!!.component!!.className)
        assertTrue(started.isFinishing)
    }

    @Test
    fun aPaidPurchaseReloadsTheApp() {
        // An active permission makes purchase succeed, so the tap logs "purchase" after the click
        // event and hands over to LoadActivity.
        Qonversion.grantedPermissions["Premium"] = QPermission(true)
        val screen = Robolectric.buildActivity(SubscribeActivity::class.java).setup().get()
        screen.tap(R.id.subscribe)
        assertEquals(listOf("purchaseButtonClicked", "purchase"), analytics.events)
        assertEquals(LoadActivity::class.java.name, screen.next()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun onboardingWalksItsFourPagesToTheOffer() {
        val screen = follow(launchApp(), ImagesSubscribeActivity::class.java)

        assertEquals("Choose maps for your Minecraft world", screen.title.text)
        assertEquals("City", screen.button1.text)
        // The indicator view that shows drawable indicator1 marks the current page; after one
        // continue the two views swap drawables.
        assertEquals(listOf(R.drawable.indicator1, R.drawable.indicator0),
            listOf(screen.resource(R.id.indicator1), screen.resource(R.id.indicator2)))
        assertEquals(R.drawable.pic1, screen.resource(R.id.imageTop))
        screen.button1.performClick()
        screen.button2.performClick()
        screen.button1.performClick()
        // Each click toggles its own entry: button1 on, button2 on, button1 off leaves 0, 1, 0.
        assertEquals(listOf(0, 1, 0), screen.selections.take(3))
        // Backgrounds follow the selections: the cleared one is back to button_category, and the
        // chosen one shows selected.
        assertEquals(listOf(R.drawable.button_category, R.drawable.selected),
            listOf(screen.resource(R.id.button, true), screen.resource(R.id.button2, true)))

        // Continue fills the buttons with the next page's labels and sets every selection and
        // background back to its cleared state.
        screen.tap(R.id.continueButton)
        assertEquals("Animal", screen.button1.text)
        assertEquals(R.drawable.button_category, screen.resource(R.id.button2, true))
        assertEquals(0, screen.selections.sum())
        assertEquals(listOf(R.drawable.indicator0, R.drawable.indicator1),
            listOf(screen.resource(R.id.indicator1), screen.resource(R.id.indicator2)))

        screen.tap(R.id.continueButton)
        // On the third page button7 is gone, so this page uses fewer buttons.
        assertEquals("Invisible", screen.button5.text)
        assertEquals(View.GONE, screen.button7.visibility)

        // The fourth page is the offer: continue becomes the purchase button, the category table
        // is hidden, and the text carries the price.
        screen.tap(R.id.continueButton)
        assertEquals("Start for free", screen.continueButton.text)
        assertEquals(View.GONE, screen.table.visibility)
        assertTrue(screen.mainText.text.contains("29.99 $"))
        // Unpaid, so the purchase is refused and the onboarding stays open.
        screen.tap(R.id.continueButton)
        assertFalse(screen.isFinishing)

        screen.tap(R.id.mainText)
        assertEquals(Intent.ACTION_VIEW, screen.next()!!.action)
        waitUntil("the close button") { screen.cancel.visibility == View.VISIBLE }
        // Unlike the plain screen opened from the catalogue, closing this onboarding starts
        // MainActivity.
        screen.tap(R.id.cancel2)
        assertEquals(MainActivity::class.java.name, screen.next()!!.component!!.className)
    }

    @Test
    fun videoOnboardingPlaysItsVideoAndAPaidPurchaseReloadsTheApp() {
        val screen = fromInfoButton(3, VideoSubscribeActivity::class.java)
        assertTrue(shadowOf(screen.video).videoURIString.endsWith("/${R.raw.announcement_video_android}"))
        // Three continues bring the video onboarding to its offer page, with the subscribe title
        // and the price text shown.
        repeat(3) { screen.tap(R.id.continueButton) }
        assertEquals("Play with the best maps, mods and skins!", screen.findViewById<TextView>(R.id.titleSubscribe).text)
        assertEquals(View.VISIBLE, screen.mainText.visibility)

        // Granted only now, so the earlier continues ran without a paid purchase; on the offer
        // page the next continue buys and reloads through LoadActivity.
        Qonversion.grantedPermissions["Premium"] = QPermission(true)
        screen.tap(R.id.continueButton)
        assertEquals(LoadActivity::class.java.name, screen.next()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
