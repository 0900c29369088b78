/*
 * Drives the catalogue under Robolectric against the local storage server's info.json. The tests
 * cover what each section lists, how categories page and load, row locking, search, favourites and
 * what a row tap starts. Each test opens MainActivity through openCatalogue, which stores the JSON
 * and the subscription flag first. Loads finish on other threads and Glide's, and they publish on
 * the main looper, so taps are followed by waitUntil on categoryShown. shown always reads the
 * activity's current fragment.
 */
package com.raldeno.topskinsgo

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.net.URL
import localstorage.StorageServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private lateinit var main: MainActivity
    /**
     * A getter, not a stored value, so after a section tap it returns the fragment the activity
     * now shows.
     */
    private val shown get() = main.shown

    @Before
    fun storeSettings() {
        // With count 2, the first two names of a category are free and the rest are locked for
        // non-subscribers. subscribeType 2 leads to ImagesSubscribeActivity.
        settings.edit().putInt("count", 2).putInt("subscribeType", 2).commit()
    }

    private fun open(subscribed: Boolean) {
        // Reopening replaces main, so a test can switch the subscription flag halfway through, as
        // the locking test does.
        main = openCatalogue(subscribed)
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        // A section button replaces the fragment, so the wait goes through shown to reach the new
        // one.
        waitUntil("the section") { shown.categoryShown() }
    }

    private fun select(button: View) {
        button.performClick()
        waitUntil("the category") { shown.categoryShown() }
    }

    /**
     * itemsFiltered is what the list shows. items is what a load fills, and it reaches
     * itemsFiltered only when published.
     */
    private fun names() = shown.itemsFiltered.map { it.name }

    /**
     * Builds a fresh row view from the adapter instead of reading one from the laid-out ListView.
     */
    private fun row(position: Int) = shown.adapter.getView(position, null, shown.list)

    /**
     * Robolectric's nextStartedActivity takes the intent off the queue, so successive calls return
     * successive intents.
     */
    private fun started(): Intent = shadowOf(main).nextStartedActivity

    /**
     * Fetches the served catalogue so a test can change it and pass the text to openCatalogue.
     */
    private fun served() = JSONObject(URL("${StorageServer.base}/info.json").readText())

    private fun JSONObject.anime(key: String) = getJSONObject("skins").getJSONObject("AnimeSkin").getJSONObject(key)


    @Test
    fun mainScreenOpensOnSkinsAndSwitchesSections() {
        open(false)
        assertTrue(shown is SkinsFragment)
        // In this data, AnimeSkin's six entries fall into its three categories as three, two and
        // one names.
        assertEquals(listOf("anime_1", "anime_2", "anime_3"), names())

        tap(R.id.mapsButton)
        // Maps open on their first listed category, City; category1's label carries that name.
        assertEquals("City", shown.category1.text)
        assertEquals(listOf("Big City", "Night City"), names())
        tap(R.id.modsButton)
        assertEquals("Animal", shown.category)
        assertEquals(listOf("Farm Animals", "More Animals"), names())
        tap(R.id.skinsButton)
        assertTrue(shown is SkinsFragment)

        // Each tap toggles the panel of the fragment shown at that moment: visible first, then
        // gone.
        main.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(View.VISIBLE, shown.search.visibility)
        main.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(View.GONE, shown.search.visibility)
    }

    @Test
    fun skinCategoriesShowTheirThirdSortedWithImagesAndTheFirstCountNamesFree() {
        open(false)
        // With count 2 the free names are the first two. The third category has only one entry, so
        // later its firstNames is just ["anime_6"].
        assertEquals(listOf("anime_1", "anime_2"), shown.firstNames)
        // The row already has its image, since categoryShown waits until the load publishes.
        assertNotNull((row(0).findViewById<ImageView>(R.id.background)).drawable)

        select(shown.category2)
        assertEquals(listOf("anime_4", "anime_5"), names())
        select(shown.category3)
        assertEquals(listOf("anime_6"), names())
        assertEquals(listOf("anime_6"), shown.firstNames)
    }

    @Test
    fun mapsAndModsListTheSelectedCategoryWithItsFields() {
        open(true)
        tap(R.id.modsButton)
        select(shown.category2)

        val item = shown.itemsFiltered.single()
        assertEquals("Sports Car", item.name)
        assertEquals("${StorageServer.base}/images/mod.png", item.imageLink)
        assertEquals("${StorageServer.base}/files/mod.mcaddon", item.downloadLink)
        assertEquals("Sports_Car.mcaddon", item.downloadName)
        assertEquals("Sports Car: a mod for your world.", item.description)
    }

    @Test
    fun arrowsPageTheCategoriesByThreeAndWrapBothWays() {
        open(false)
        // Left from the first page wraps to the last page of skin categories, InvisibleSkin's
        // three; right wraps back to AnimeSkin 1.
        select(shown.left)
        assertEquals(listOf("InvisibleSkin 1", "InvisibleSkin 2", "InvisibleSkin 3"),
            listOf(shown.category1.text, shown.category2.text, shown.category3.text))
        assertEquals(listOf("invisible_1", "invisible_2", "invisible_3"), names())
        select(shown.right)
        assertEquals("AnimeSkin 1", shown.category)

        tap(R.id.mapsButton)
        // Maps are nine categories in pages of three, starting at City, House and SkyBlock. Right
        // from City gives House, two more rights wrap back to City, and left from City gives
        // SkyBlock.
        select(shown.right)
        assertEquals("House", shown.category)
        assertEquals(listOf("Lake House"), names())
        select(shown.right)
        select(shown.right)
        assertEquals("City", shown.category)
        select(shown.left)
        assertEquals("SkyBlock", shown.category)
    }

    @Test
    fun categoryTapsWaitForTheLoadingCategory() {
        // Images of their own, so that none of them is in Glide's memory from another test.
        val catalogue = served()
        val anime = catalogue.getJSONObject("skins").getJSONObject("AnimeSkin")
        // A distinct query per entry means Glide has none of these images in memory, so the
        // category loads stay slow enough for the second tap to overlap.
        anime.keys().forEach { anime.getJSONObject(it).put("imageLink", "${StorageServer.base}/images/animeskin.png?wait=$it") }
        main = openCatalogue(false, catalogue.toString())
        // category3 is tapped while category2 is still loading. The fragment answers with the
        // toast and keeps the loading category, so the result is AnimeSkin 2.
        shown.category2.performClick()
        shown.category3.performClick()
        assertEquals("Please, wait", ShadowToast.getTextOfLatestToast())
        waitUntil("the category") { shown.categoryShown() }
        assertEquals("AnimeSkin 2", shown.category)
        assertEquals(listOf("anime_4", "anime_5"), names())
    }

    @Test
    fun aSkinPageWaitsForAllItsImagesWhateverTheOrderTheyArriveIn() {
        val catalogue = served()
        // anime_5's image is in Glide's memory from the first page, so it arrives before anime_4's.
        catalogue.anime("anime4").put("imageLink", "${StorageServer.base}/images/animeskin.png?late")
        main = openCatalogue(false, catalogue.toString())
        select(shown.category2)
        // Both names being present shows the page waited for the later image instead of publishing
        // when the first one arrived.
        assertEquals(listOf("anime_4", "anime_5"), names())
    }

    @Test
    fun anItemWhoseImageAndPlaceholderFailIsStillListed() {
        val catalogue = served()
        // One skin and one map get an image link the server lacks; the test expects both rows
        // still to be listed.
        catalogue.anime("anime3").put("imageLink", "${StorageServer.base}/images/missing.png")
        catalogue.getJSONObject("maps").getJSONObject("City").getJSONObject("city1").getJSONObject("images")
            .put("image1", "${StorageServer.base}/images/missing.png")
        main = openCatalogue(false, catalogue.toString())
        assertEquals(listOf("anime_1", "anime_2", "anime_3"), names())
        tap(R.id.mapsButton)
        assertEquals(listOf("Big City", "Night City"), names())
    }

    @Test
    fun emptyCategoriesLoadNothingWithoutCrashing() {
        val catalogue = served()
        // Empty objects replace a skin category and the City map category, so their loads find no
        // items.
        catalogue.getJSONObject("skins").put("BoySkin", JSONObject())
        catalogue.getJSONObject("maps").put("City", JSONObject())
        main = openCatalogue(false, catalogue.toString())
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // An exception on a load thread would not fail the test by itself. The default handler
        // collects it instead, and finally restores the old one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            shown.right.performClick()
            // thread is the fragment's load thread; joining it makes the load finish before the
            // next step.
            shown.thread.join()
            main.findViewById<View>(R.id.mapsButton).performClick()
            // Idling runs the fragment transaction, so the maps fragment and its load thread exist
            // before the join.
            shadowOf(Looper.getMainLooper()).idle()
            shown.thread.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // The emptied City category ends with an empty list and no collected exception.
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun rowsOutsideTheFreeNamesAreLockedOnlyForUsersWhoAreNotSubscribed() {
        open(false)
        // With count 2, rows 0 and 1 are free and only row 2 shows the lock for a non-subscriber;
        // a subscriber sees no lock.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { row(it).findViewById<View>(R.id.locked).visibility })
        open(true)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), (0..2).map { row(it).findViewById<View>(R.id.locked).visibility })
    }

    @Test
    fun searchFiltersByNameIgnoringCaseAndEmptyTextShowsACopyOfAll() {
        open(false)
        main.findViewById<View>(R.id.searchButton).performClick()
        shown.search.setText("ANIME_2")
        // Matching ignores case, and results publish on the main looper, hence the waits; "skin"
        // matches none of the anime_n names.
        waitUntil("the filter") { names() == listOf("anime_2") }
        shown.search.setText("skin")
        waitUntil("the filter") { names().isEmpty() }
        shown.search.setText("")
        waitUntil("the filter") { names() == listOf("anime_1", "anime_2", "anime_3") }
        // A row that a load adds afterwards waits for the load to publish.
        shown.items.add(shown.items[0].copy(name = "anime_4"))
        assertEquals(listOf("anime_1", "anime_2", "anime_3"), names())
    }

    @Test
    fun theStarTogglesTheFavouriteAndItsIcon() {
        open(false)
        val star = row(1).findViewById<ImageButton>(R.id.favoriteButton)
        // The first tap stores the item's five fields as an object in the "favorite" JSON array
        // and shows the red star.
        star.performClick()
        val saved = JSONArray(settings.getString("favorite", "[]")).getJSONObject(0)
        assertEquals("anime_2", saved.getString("name"))
        assertEquals("${StorageServer.base}/images/animeskin.png", saved.getString("imageLink"))
        assertEquals("${StorageServer.base}/images/animeskin.png", saved.getString("downloadLink"))
        assertEquals("anime_2.png", saved.getString("downloadName"))
        assertEquals("", saved.getString("description"))
        assertEquals(R.drawable.favourite_r, shadowOf(star.drawable).createdFromResId)

        // The second tap removes the entry, leaving "[]", and turns the star white again.
        star.performClick()
        assertEquals("[]", settings.getString("favorite", null))
        assertEquals(R.drawable.favourite_w, shadowOf(star.drawable).createdFromResId)
        // A newly built row for the same item also shows the white star, so the icon follows the
        // stored favourites rather than the tapped view.
        assertEquals(R.drawable.favourite_w, shadowOf(row(1).findViewById<ImageButton>(R.id.favoriteButton).drawable).createdFromResId)
    }

    @Test
    fun freeRowsAndSubscribersOpenTheItem() {
        open(false)
        // Row 0 is free, so even a non-subscriber opens InfoActivity with subscribed true, and the
        // section theme goes as dialogTheme.
        shown.tapRow(0)
        val intent = started()
        assertEquals(InfoActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("subscribed", false))
        assertEquals("anime_1", intent.getStringExtra("name"))
        assertEquals("anime_1.png", intent.getStringExtra("downloadName"))
        assertEquals("${StorageServer.base}/images/animeskin.png", intent.getStringExtra("image"))
        assertEquals("skins", intent.getStringExtra("dialogTheme"))

        open(true)
        shown.tapRow(2)
        // For a subscriber, locked row 2 opens directly and no reward dialog is shown.
        assertTrue(started().getBooleanExtra("subscribed", false))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun rewardDialog(): AlertDialog {
        // With count 1 only row 0 is free, so tapping row 1 must show the reward dialog.
        shown.tapRow(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun lockedRowsOfferTheRewardedAdOrTheItemWithoutDownload() {
        settings.edit().putInt("count", 1).commit()
        open(false)
        tap(R.id.mapsButton)
        val dialog = rewardDialog()
        assertEquals("Watch Video and get this map for Free!", dialog.findViewById<TextView>(R.id.dialogText).text)
        // No dismisses the dialog and opens the item with subscribed false.
        dialog.findViewById<View>(R.id.noButton).performClick()
        val declined = started()
        assertEquals("Night City", declined.getStringExtra("name"))
        assertFalse(declined.getBooleanExtra("subscribed", true))
        assertFalse(dialog.isShowing)

        // Yes opens the item with subscribed true and leaves adShowed stored as true.
        rewardDialog().findViewById<View>(R.id.yesButton).performClick()
        val rewarded = started()
        assertEquals(InfoActivity::class.java.name, rewarded.component!!.className)
        assertTrue(rewarded.getBooleanExtra("subscribed", false))
        assertTrue(settings.getBoolean("adShowed", false))
    }

    @Test
    fun searchPanelButtonsOpenFavouritesOrTheSubscribeScreen() {
        open(true)
        main.findViewById<View>(R.id.searchButton).performClick()
        // A subscriber's favourites button opens FavoriteActivity, and info starts nothing.
        shown.favorite.performClick()
        assertEquals(FavoriteActivity::class.java.name, started().component!!.className)
        shown.info.performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        open(false)
        shown.favorite.performClick()
        // For a non-subscriber, both buttons open the subscribe screen of subscribeType 2.
        assertEquals(ImagesSubscribeActivity::class.java.name, started().component!!.className)
        shown.info.performClick()
        assertEquals(ImagesSubscribeActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun fragmentDownloadFileQueuesTheFileWithTheDownloadManager() {
        open(true)
        // The last request queued with the DownloadManager carries the URL, and its destination
        // ends in the given file name.
        shown.downloadFile("${StorageServer.base}/files/map.mcworld", "Big_City.mcworld")
        val manager = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals("${StorageServer.base}/files/map.mcworld", request.uri.toString())
        assertEquals("Big_City.mcworld", request.destination.lastPathSegment)
    }
}
