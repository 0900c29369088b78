/*
 * Shows the user's saved favorites as a list, read from the JSON string stored under "favorite" in
 * the "Settings" preferences. onCreate parses that array and keeps a parallel list of names. It
 * then wires an adapter whose heart button adds or removes an entry, writes the array back and
 * calls loadData again. loadData fetches every favorite's image with Glide and publishes the
 * sorted items into itemsFiltered, the list the adapter reads, only after the last image callback.
 * Tapping a row opens InfoActivity with that item's fields, and downloadFile saves a URL into a
 * Downloads folder.
 */
package com.raldeno.topskinsgo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.SharedPreferences

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class FavoriteActivity : AppCompatActivity() {
    /**
     * Collects items as their images arrive during a load, and is not shown directly.
     */
    var items: ArrayList<BaseFragment.Item> = ArrayList()
    lateinit var adapter: ArrayAdapter<BaseFragment.Item>
    /**
     * The list the adapter shows; loadData replaces it with a sorted copy of items once a load is
     * complete.
     */
    var itemsFiltered: ArrayList<BaseFragment.Item> = ArrayList()
    lateinit var progressBar: ProgressBar
    lateinit var sPref: SharedPreferences
    /**
     * Parsed favorites, each an object with name, imageLink, downloadLink and downloadName; this
     * is the copy written back to preferences on every toggle.
     */
    lateinit var favoriteItems: JSONArray

    /**
     * JSONArray.remove, used by the favorite toggle below, exists only from API 19 (KITKAT).
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        sPref = getSharedPreferences("Settings", MODE_PRIVATE)
        // A missing key yields "[]", so a first run parses to an empty array and the list stays
        // empty.
        var newFavoriteItems = sPref.getString("favorite", "[]")
        favoriteItems = JSONArray(newFavoriteItems)
        // Names only, kept in step with favoriteItems so getView can test membership; it is
        // rebuilt after each change.
        val favoriteItemsList = ArrayList<String>()
        for (x in 0 until favoriteItems.length()) {
            favoriteItemsList.add(favoriteItems.getJSONObject(x).getString("name"))
        }

        val listView = findViewById<ListView>(R.id.listView)
        progressBar = findViewById(R.id.progressBar2)
        // getCount and getItem read the itemsFiltered property rather than the list handed to the
        // constructor, so the list follows each reassignment of itemsFiltered in loadData.
        adapter = object : ArrayAdapter<BaseFragment.Item>(this, R.layout.list_item, R.id.name, itemsFiltered) {
            override fun getCount(): Int {
                return itemsFiltered.size
            }

            override fun getItem(position: Int): BaseFragment.Item? {
                return itemsFiltered[position]
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The base view inflates list_item; its name text is set again below from the
                // item's name.
                val view = super.getView(position, convertView, parent)
                val nameView = view.findViewById<TextView>(R.id.name)
                val imageView = view.findViewById<ImageView>(R.id.background)
                val lockImageView = view.findViewById<ImageView>(R.id.locked)
                val favBut = view.findViewById<ImageButton>(R.id.favoriteButton)
                // Favorites are never shown as locked here.
                lockImageView.visibility = View.GONE
                imageView.setImageBitmap(itemsFiltered[position].image)
                nameView.text = itemsFiltered[position].name

                if (favoriteItemsList.contains(itemsFiltered[position].name)) {
                    favBut.setImageResource(R.drawable.favourite_r)
                } else {
                    favBut.setImageResource(R.drawable.favourite_w)
                }
                // The listener captures position from this bind; both branches save the whole
                // array and reload the list.
                favBut.setOnClickListener {
                    val name = itemsFiltered[position].name
                    if (favoriteItemsList.contains(name)) {
                        // Scans every entry, so the last one with this name wins; this branch only
                        // runs when the name is present, so a match exists. Example: favorites [A,
                        // B], tapping A gives index 0, leaves [B], and the reload shows only B.
                        var index = 0
                        for (i in 0 until favoriteItems.length()) {
                            if (favoriteItems.getJSONObject(i).getString("name") == name) {
                                index = i
                            }
                        }
                        favoriteItems.remove(index)
                        favoriteItemsList.clear()
                        for (x in 0 until favoriteItems.length()) {
                            favoriteItemsList.add(favoriteItems.getJSONObject(x).getString("name"))
                        }
                        val saveSettings = sPref.edit()
                        saveSettings.putString("favorite", favoriteItems.toString())
                        saveSettings.apply()
                        loadData()
                    } else {
                        // The new entry has no description, which loadData reads as an empty
                        // string.
                        val item = JSONObject()
                                .put("name", itemsFiltered[position].name)
                                .put("imageLink", itemsFiltered[position].imageLink)
                                .put("downloadLink", itemsFiltered[position].downloadLink)
                                .put("downloadName", itemsFiltered[position].downloadName)
                        favoriteItems.put(item)
                        favoriteItemsList.clear()
                        for (x in 0 until favoriteItems.length()) {
                            favoriteItemsList.add(favoriteItems.getJSONObject(x).getString("name"))
                        }
                        val saveSettings = sPref.edit()
                        saveSettings.putString("favorite", favoriteItems.toString())
                        saveSettings.apply()
                        loadData()
                    }
                }

                return view
            }
        }

        listView.adapter = adapter
        // Reads the row through adapter.getItem, that is from itemsFiltered, and passes its fields
        // to InfoActivity.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, InfoActivity::class.java)
            intent.putExtra("subscribed", true)
            intent.putExtra("name", adapter.getItem(i)!!.name)
            intent.putExtra("link", adapter.getItem(i)!!.downloadLink)
            intent.putExtra("description", adapter.getItem(i)!!.description)
            intent.putExtra("downloadName", adapter.getItem(i)!!.downloadName)
            intent.putExtra("image", adapter.getItem(i)!!.imageLink)
            intent.putExtra("dialogTheme", "none")
            startActivity(intent)
        }

        loadData()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun downloadFile(url: String, name: String) {
        // From Android 10 the file goes into the app's own Downloads folder under external files;
        // older versions use the shared public Downloads directory.
        val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                name
            )
        } else {
            File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    name
            )
        }
        // Fuel writes the response straight into file; the progress callback only logs.
        Fuel.download(url)
                .fileDestination { _, _ -> file }
                .progress { _, _ ->
                    Log.i("tag", "downloading")
                }
                .response { _, _, result ->
                    // A network error or an error status leaves no file to report.
                    if (result is Result.Failure) {
                        Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
                        return@response
                    }
                    Log.i("tag", "download complete")
                    val path = file.path
                    if (name.endsWith("_1.png")) {
                        Toast.makeText(
                            this,
                            "File downloaded to " + path + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "File downloaded to " + path + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun loadData() {
        // Both lists are emptied before adapter.clear, whose change notice then finds getCount at
        // zero, so old rows disappear while the images load.
        items.clear()
        itemsFiltered.clear()
        // Shown while the favorites' images load; with no favorites nothing loads.
        progressBar.visibility = if (favoriteItems.length() > 0) View.VISIBLE else View.GONE
        adapter.clear()
        for (x in 0 until favoriteItems.length()) {
            val favorite: JSONObject = favoriteItems.getJSONObject(x)
            // Each favorite gets its own Glide request; callbacks may finish in any order, so
            // items fills unordered.
            Glide.with(this).asBitmap().load(favorite.getString("imageLink")).into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    val description = if (favorite.has("description")) {
                        favorite.getString("description")
                    } else {
                        ""
                    }
                    items.add(
                            BaseFragment.Item(
                                    favorite.getString("name"),
                                    resource,
                                    favorite.getString("imageLink"),
                                    favorite.getString("downloadLink"),
                                    favorite.getString("downloadName"),
                                    description
                            )
                    )

                    // The list is published only once every favorite's bitmap has arrived or
                    // failed, so the user never sees a partial list.
                    if (items.size == favoriteItems.length()) {
                        // Example: favorites C, A, B whose images arrive in that order are sorted
                        // to A, B, C before they are shown.
                        if (items.size > 1) {
                            items.sortBy {
                                it.name
                            }
                        }
                        // itemsFiltered gets its own copy, so the next load's additions to items
                        // stay unseen by the adapter until that load publishes.
                        itemsFiltered = ArrayList(items)
                        // Switches to the main thread before touching the views.
                        runOnUiThread {
                            adapter.notifyDataSetChanged()
                            progressBar.visibility = View.GONE
                        }
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

                // A favorite whose image can't be loaded is still listed, with an empty picture.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // Passes a blank 1x1 bitmap to onResourceReady so this favorite still counts
                    // toward the total and the list can publish.
                    onResourceReady(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), null)
                }
            })
        }
    }
}
