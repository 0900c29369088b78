/*
 * Builds the catalogue screen. It reads the stored subscription flag once, wires the three section
 * buttons and the search button, and shows the skins section first. Every tap creates a new
 * fragment and passes it through show. show records the fragment in shown before swapping it into
 * the container, so the search button always acts on the latest fragment. Map and mod fragments
 * get their fixed category lists here, and their theme loads only after their view exists.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

/**
 * The catalogue: one section at a time in the container, skins first. Maps and mods use the
 * categories the onboarding screens offer for them.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Read only in onCreate from the "Settings" preferences, so a later change to the stored flag
     * is not seen by this activity.
     */
    var subscribed = false
    /**
     * Set by the show call at the end of onCreate and replaced on every section tap; the search
     * listener reads it at click time.
     */
    lateinit var shown: BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        subscribed = getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("subscribed", false)

        findViewById<Button>(R.id.skinsButton).setOnClickListener { show(SkinsFragment(), null) }
        findViewById<Button>(R.id.mapsButton).setOnClickListener {
            show(BaseFragment(arrayListOf("City", "Dropper", "Horror", "House", "Parkour", "School",
                "SkyBlock", "StarWars", "Survival"), R.layout.list_item), "maps")
        }
        findViewById<Button>(R.id.modsButton).setOnClickListener {
            show(BaseFragment(arrayListOf("Animal", "Car", "Dinosaur", "Dragon", "Fnaf", "Furniture",
                "LuckyBlock", "Quarry", "Xray"), R.layout.list_item), "mods")
        }
        findViewById<ImageButton>(R.id.searchButton).setOnClickListener { shown.triggerSearchPanel() }

        show(SkinsFragment(), null)
    }

    /** SkinsFragment loads itself; the others load their theme once their view exists. */
    private fun show(fragment: BaseFragment, theme: String?) {
        shown = fragment
        if (theme != null) {
            // The LiveData passes null when the view is destroyed, hence the check. loadData runs
            // each time the fragment's view is created, and the observer lives as long as the
            // activity.
            fragment.viewLifecycleOwnerLiveData.observe(this) { owner ->
                if (owner != null) fragment.loadData(theme)
            }
        }
        // replace drops the previous fragment. commit is asynchronous, so the new view and its
        // loadData call come later on the main looper.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
