/*
 * Tests InfoActivity as opened from a catalogue row: what it displays, the interstitial's
 * alternation, downloads and the install-steps dialog, subscribe routing and the viewer started by
 * openFile. Settings are the catalogue tests' defaults, count 2 and subscribeType 2, so row 0 is
 * free. Dialogs are read through Robolectric's shadows and reset between steps that expect none.
 */
package com.raldeno.topskinsgo

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import localstorage.StorageServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ItemPageTest {
    @Before
    fun storeSettings() {
        settings.edit().putInt("count", 2).putInt("subscribeType", 2).commit()
    }

    /** Opens the item page from the catalogue's row, a free one unless the row is locked. */
    private fun itemPage(subscribed: Boolean = false, row: Int = 0): InfoActivity {
        // Row 0 is free with count 2, so even a non-subscriber goes straight to the item without
        // the reward dialog.
        val main = openCatalogue(subscribed)
        main.shown.tapRow(row)
        return follow(main, InfoActivity::class.java)
    }

    private fun download(page: InfoActivity) = page.findViewById<View>(R.id.downloadButton).performClick()

    /**
     * The latest dialog's message, or null when no dialog appeared since the last reset.
     */
    private fun installSteps(): String? =
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }

    @Test
    fun showsTheItemWithItsImageAndBackCloses() {
        val page = itemPage()
        assertEquals("anime_1", page.findViewById<TextView>(R.id.nameText).text)
        // Skins carry an empty description.
        assertEquals("", page.findViewById<TextView>(R.id.descriptionText).text)
        // The image arrives through Glide later, hence the wait.
        waitUntil("the image") { page.findViewById<ImageView>(R.id.imagePreview).drawable != null }

        page.findViewById<View>(R.id.backButton).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun theInterstitialShowsOnEveryOtherVisitOfAUserWhoIsNotSubscribed() {
        // adShowed flips on each non-subscriber visit, so false becomes true, false, then true; a
        // subscriber's visit leaves it false.
        settings.edit().putBoolean("adShowed", false).commit()
        itemPage()
        assertTrue(settings.getBoolean("adShowed", false))
        itemPage()
        assertFalse(settings.getBoolean("adShowed", true))
        itemPage()
        assertTrue(settings.getBoolean("adShowed", false))

        settings.edit().putBoolean("adShowed", false).commit()
        itemPage(subscribed = true)
        assertFalse(settings.getBoolean("adShowed", true))
    }

    @Test
    fun downloadQueuesTheFileThenShowsTheInstallStepsUntilDontShowAgain() {
        val page = itemPage()
        download(page)
        val manager = shadowOf(page.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        // For skins the download link is the image link, saved under downloadName in the public
        // downloads directory.
        assertEquals("${StorageServer.base}/images/animeskin.png", request.uri.toString())
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "anime_1.png"),
            File(request.destination.path!!))
        assertTrue(installSteps()!!.contains("clothing hanger"))

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button stores showDialog false, and the test waits until the stored value
        // changes.
        waitUntil("the choice to be saved") { !settings.getBoolean("showDialog", true) }
        ShadowDialog.reset()
        download(page)
        // The second download is still queued, two in total, but shows no dialog.
        assertEquals(2, manager.requestCount)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun installStepsFollowTheTheme() {
        val steps = listOf("mods", "maps", "skins", "none").map { theme ->
            ShadowDialog.reset()
            // Each intent is built directly, one per theme, and only "none" shows no install
            // steps.
            val intent = Intent(RuntimeEnvironment.getApplication(), InfoActivity::class.java)
                .putExtra("subscribed", true).putExtra("link", "${StorageServer.base}/files/map.mcworld")
                .putExtra("downloadName", "a.mcworld").putExtra("dialogTheme", theme)
            download(Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get())
            installSteps()
        }
        assertTrue(steps[0]!!.contains("behavior pack"))
        assertTrue(steps[1]!!.contains("Wait for the map to import"))
        assertTrue(steps[2]!!.contains("Choose New Skin"))
        assertNull(steps[3])
    }

    @Test
    fun downloadWithoutSubscriptionOpensTheSubscribeScreenOfTheSubscribeType() {
        val screens = mapOf(1 to SubscribeActivity::class.java, 2 to ImagesSubscribeActivity::class.java,
            3 to VideoSubscribeActivity::class.java)
        for ((type, screen) in screens) {
            // count 0 locks row 0, so the tap shows the reward dialog, and No opens the item with
            // subscribed false. Download then opens the subscribe screen matching the type.
            settings.edit().putInt("count", 0).putInt("subscribeType", type).commit()
            val main = openCatalogue(false)
            main.shown.tapRow(0)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<View>(R.id.noButton).performClick()
            val page = follow(main, InfoActivity::class.java)
            download(page)
            assertNotNull(follow(page, screen))
        }
    }

    @Test
    fun openFileStartsAViewerForTheExtensionsMimeType() {
        val page = itemPage()
        val types = listOf("a.pdf", "b.zip", "c.png", "d.mp4", "e.mcworld").map {
            page.openFile(File(it))
            shadowOf(page).nextStartedActivity.type
        }
        assertEquals(listOf("application/pdf", "application/zip", "image/jpeg", "video/*", "*/*"), types)
    }
}
