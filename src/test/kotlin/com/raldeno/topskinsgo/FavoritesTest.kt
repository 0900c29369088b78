/*
 * Checks the favourites screen, reached as a user reaches it. The favourites helper stores a JSON
 * array under "favorite", opens the catalogue as a subscriber, taps search and then favourite, and
 * follows the started activity. Tests then read rows through the adapter, tap stars and download
 * files. Lists load off the main thread, so the tests wait on the main looper for the adapter
 * count.
 */
package com.raldeno.topskinsgo

import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import localstorage.StorageServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * Builds one stored favourite with the same five fields the catalogue's star saves; its
     * description is "About <name>".
     */
    private fun favourite(name: String, image: String) = JSONObject().put("name", name)
        .put("imageLink", "${StorageServer.base}/images/$image.png").put("downloadLink", "${StorageServer.base}/files/map.mcworld")
        .put("downloadName", "$name.mcworld").put("description", "About $name")

    /** Opens the favourites, named with their images, from the catalogue's search panel, as a subscriber. */
    private fun favourites(vararg images: Pair<String, String> =
        arrayOf("Sky Island" to "map", "Big City" to "map", "boy_2" to "boyskin")): FavoriteActivity {
        val saved = JSONArray()
        images.forEach { (name, image) -> saved.put(favourite(name, image)) }
        settings.edit().putString("favorite", saved.toString()).commit()
        val main = openCatalogue(true)
        main.findViewById<View>(R.id.searchButton).performClick()
        main.shown.favorite.performClick()
        val screen = follow(main, FavoriteActivity::class.java)
        // The wait ends once every stored entry is in the adapter, three for the default pairs.
        waitUntil("the favourites") { screen.adapter.count == images.size }
        return screen
    }

    private fun FavoriteActivity.names() = (0 until adapter.count).map { adapter.getItem(it)!!.name }

    private fun FavoriteActivity.row(position: Int) =
        adapter.getView(position, null, findViewById<ListView>(R.id.listView))

    @Test
    fun listsTheFavouritesSortedWithImagesAndOpensOne() {
        val screen = favourites()
        // Rows come sorted by name, and "boy_2" is last because lowercase letters sort after
        // capitals.
        assertEquals(listOf("Big City", "Sky Island", "boy_2"), screen.names())
        assertNotNull(screen.row(0).findViewById<ImageView>(R.id.background).drawable)

        val list = screen.findViewById<ListView>(R.id.listView)
        // Position 1 is Sky Island after sorting; its page opens with subscribed true and
        // dialogTheme "none".
        list.performItemClick(screen.row(1), 1, 0)
        val page = follow(screen, InfoActivity::class.java)
        assertEquals("Sky Island", page.intent.getStringExtra("name"))
        assertEquals("About Sky Island", page.intent.getStringExtra("description"))
        assertTrue(page.intent.getBooleanExtra("subscribed", false))
        assertEquals("none", page.intent.getStringExtra("dialogTheme"))
    }

    @Test
    fun theStarRemovesTheFavouriteFromSettingsAndTheList() {
        val screen = favourites()
        // Tapping row 0's star removes Big City from settings and reloads the list, which settles
        // at two rows.
        screen.row(0).findViewById<View>(R.id.favoriteButton).performClick()
        waitUntil("the list to shrink") { screen.adapter.count == 2 }
        assertEquals(listOf("Sky Island", "boy_2"), screen.names())
        val saved = JSONArray(settings.getString("favorite", null))
        assertEquals(listOf("Sky Island", "boy_2"), (0 until saved.length()).map { saved.getJSONObject(it).getString("name") })
    }

    @Test
    fun downloadFileFetchesIntoTheAppsDownloadsAndToastsThePath() {
        val screen = favourites()
        screen.downloadFile("${StorageServer.base}/files/map.mcworld", "Sky_Island.mcworld")
        // Expected in the app's external downloads directory; the toast text quoted below ends
        // with ")".
        val file = File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Sky_Island.mcworld")
        waitUntil("the download") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("File downloaded to ${file.path})", ShadowToast.getTextOfLatestToast())
        // Reading the served file's text back shows the bytes were written to that path.
        assertEquals("placeholder map\n", file.readText())

        ShadowToast.reset()
        // A file the server lacks ends in the failure toast instead.
        screen.downloadFile("${StorageServer.base}/files/missing.mcworld", "Missing.mcworld")
        waitUntil("the failed download") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFavouriteWhoseImageFailsIsListedAndAReloadShowsNoRowsUntilItEnds() {
        val screen = favourites("Lost Map" to "missing", "Sky Island" to "map", "boy_2" to "boyskin")
        assertEquals(listOf("Lost Map", "Sky Island", "boy_2"), screen.names())
        // boy_2's image comes from Glide's memory at once; Lost Map's fails later.
        screen.row(1).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(0, screen.adapter.count)
        waitUntil("the reload") { screen.adapter.count == 2 }
        assertEquals(listOf("Lost Map", "boy_2"), screen.names())
    }
}
