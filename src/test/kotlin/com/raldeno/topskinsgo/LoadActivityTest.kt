/*
 * Runs LoadActivity against the local storage server and Qonversion's granted permissions. The
 * tests check the remote settings it stores and which screen it opens: the subscribe screen for an
 * unpaid user, the catalogue for a Premium one. They also check that a body that is not JSON
 * stores nothing. The error case routes Fuel requests elsewhere with an interceptor that is
 * removed afterwards.
 */
package com.raldeno.topskinsgo

import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.dto.QPermission
import localstorage.StorageServer
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoadActivityTest {
    @Before
    fun routeStorage() {
        StorageServer.base
        // Each test starts as an unpaid user unless it grants Premium itself.
        Qonversion.grantedPermissions.clear()
    }

    @Test
    fun storesRemoteSettingsAndOpensTheSubscribeScreenForAnUnpaidUser() {
        val started = shadowOf(launchApp()).nextStartedActivity

        assertEquals(ImagesSubscribeActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("start", false))
        assertTrue(JSONObject(settings.getString("json", "{}")!!).getJSONObject("skins").has("AnimeSkin"))
        assertEquals(2, settings.getInt("count", -1))
        assertEquals(1, settings.getInt("enable", -1))
        assertEquals(3, settings.getInt("time", -1))
        assertEquals("Subscribe", settings.getString("buttonText", null))
        assertEquals(2, settings.getInt("subscribeType", -1))
        assertFalse(settings.getBoolean("subscribed", true))
    }

    @Test
    fun opensTheCatalogueForAnActivePremiumPermission() {
        // An active Premium permission makes the load open MainActivity and store subscribed as
        // true.
        Qonversion.grantedPermissions["Premium"] = QPermission(true)

        val started = shadowOf(launchApp()).nextStartedActivity

        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(settings.getBoolean("subscribed", false))
    }

    @Test
    fun aBodyThatIsNotJsonShowsTheErrorAndStoresNothing() {
        // Cleared first, so the contains checks see only what this load writes.
        settings.edit().clear().commit()
        // Sends every request to a path the server lacks, so the loaded body is not the catalogue
        // JSON.
        val missing: FoldableRequestInterceptor = { next ->
            { request -> request.url = URL("${StorageServer.base}/missing.json"); next(request) }
        }
        FuelManager.instance.addRequestInterceptor(missing)
        try {
            val activity = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
            waitUntil("the error toast") { ShadowToast.getLatestToast() != null }

            assertEquals("Error! Check Internet connection and restart app", ShadowToast.getTextOfLatestToast())
            // The activity stays open on the error screen instead of finishing.
            assertFalse(activity.isFinishing)
            assertFalse(settings.contains("json"))
            assertFalse(settings.contains("count"))
        } finally {
            // Removed in finally so that later tests' requests reach the real path.
            FuelManager.instance.removeRequestInterceptor(missing)
        }
    }
}
