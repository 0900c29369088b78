/*
 * A fragment that lists downloadable items for one theme, grouped into categories that the user
 * pages through three at a time, and opens each item's details either directly or after offering a
 * rewarded video. onCreateView binds the views, reads the "Settings" shared preferences, builds
 * the list adapter and wires every button. Category and paging clicks call loadData, which clears
 * the list, records the chosen theme and category, and starts a LoadDataRunnable on a new thread.
 * The loaded flag is shared with that runnable and gates most buttons, so clicks only act once a
 * load has finished. onCreateView must run before any other method here, because they all use the
 * lateinit views.
 */
package com.raldeno.topskinsgo

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 * categories is read in windows of three from offset, so it needs at least maxOffset + 3 entries
 * (9 with the default of 6). layout is used only as the row layout of the list adapter.
 */
open class BaseFragment(var categories: ArrayList<String>, var layout: Int) : Fragment() {
    lateinit var category1: Button
    lateinit var category2: Button
    lateinit var category3: Button
    lateinit var favorite: ImageButton
    lateinit var search: EditText
    lateinit var searchPanel: ImageView
    lateinit var info: ImageButton
    lateinit var list: ListView
    lateinit var left: ImageButton
    lateinit var right: ImageButton
    lateinit var progressBar: GifImageView
    /**
     * Tracks whether the search panel is shown, so that triggerSearchPanel can flip it and
     * clearSelections can reset it.
     */
    var searchIsOpened: Boolean = false
    var storage: FirebaseStorage = FirebaseStorage.getInstance()
    var storageRef: StorageReference = storage.getReference("mine_world")
    var category: String = ""
    /**
     * items and itemsFiltered are emptied on every loadData; itemsFiltered is also handed to the
     * adapter.
     */
    var items: ArrayList<Item> = ArrayList()
    var itemsFiltered: ArrayList<Item> = ArrayList()
    /**
     * Names a non-subscriber may open without the rewarded-video dialog.
     */
    var firstNames: ArrayList<String> = ArrayList()
    lateinit var adapter: ArrayAdapter<Item>
    /**
     * Starts false and is set false again by loadData, so paging, category and favorite clicks
     * only show "Please, wait" until a load completes.
     */
    var loaded: Boolean = false
    /**
     * Index in categories of the first of the three visible buttons; paging moves it in steps of 3
     * between 0 and maxOffset, wrapping at both ends.
     */
    var offset: Int = 0
    var theme: String = ""
    var maxOffset: Int = 6
    lateinit var thread: Thread
    var json: JSONObject = JSONObject()

    /**
     * Set to the loaded theme by loadData and passed to InfoActivity; the ad dialog shows it
     * without its last character.
     */
    var dialogTheme: String = "none"
    lateinit var rewardedAd: RewardedAd
    var count = 0
    var subType  = 1


    /**
     * One list entry: a decoded image for the row plus the links and texts forwarded to
     * InfoActivity.
     */
    data class Item(val name: String, val image: Bitmap, val imageLink: String, val downloadLink: String, val downloadName: String, val description: String)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * The fragment view is always cards_fragment; only the adapter rows use the layout
         * argument.
         */
        val view = inflater.inflate(R.layout.cards_fragment, container, false)
        category1 = view.findViewById(R.id.category1)
        category2 = view.findViewById(R.id.category2)
        category3 = view.findViewById(R.id.category3)
        search = view.findViewById(R.id.search)
        searchPanel = view.findViewById(R.id.searchPanel)
        favorite = view.findViewById(R.id.favorite)
        info = view.findViewById(R.id.info)
        list = view.findViewById(R.id.list)
        left = view.findViewById(R.id.left)
        right = view.findViewById(R.id.right)
        progressBar = view.findViewById(R.id.progressBar)

        // Get Shared Preferences
        val sharedPref = activity!!.getSharedPreferences("Settings", Context.MODE_PRIVATE)

        subType = sharedPref.getInt("subscribeType", 1)
        val favoriteString = sharedPref.getString("favorite", "[]")
        /**
         * Favorites are stored as a JSON array string, defaulting to "[]" so a first run yields no
         * entries.
         */
        val favorites = JSONArray(favoriteString)
        val jsonString = sharedPref.getString("json", "{}")
        json = JSONObject(jsonString)
        count = sharedPref.getInt("count", 0)

        Log.d("JSON", json.toString())

        val jsonString1 = sharedPref.getString("json", "{}")
        Log.d("JSON", jsonString1!!)


        val listItems = ArrayList<String>()

        /**
         * The rewarded ad is created and loaded here, before any ad dialog can open.
         */
        rewardedAd = RewardedAd(activity!!, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")

        val adLoadCallback = AdLoadCallback()

        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)

        /**
         * Collects the name of each stored favorite object for the adapter; an empty array skips
         * the loop.
         */
        for (i in 0..favorites.length() - 1) {
            val item = favorites.getJSONObject(i)
            val name = item.getString("name")
            listItems.add(name)
        }
        adapter = BaseFragmentItemAdapter(this, listItems, favorites, sharedPref, activity!!, layout, R.id.name, itemsFiltered)

        list.setAdapter(adapter)
        list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                val intent = Intent(activity!!, InfoActivity::class.java)
                // Subscribers open the details screen directly with subscribed set to true.
                if ((activity as MainActivity).subscribed) {
                    intent.putExtra("subscribed", true)
                    intent.putExtra("name", adapter.getItem(position)!!.name)
                    intent.putExtra("link", adapter.getItem(position)!!.downloadLink)
                    intent.putExtra("description", adapter.getItem(position)!!.description)
                    intent.putExtra("downloadName", adapter.getItem(position)!!.downloadName)
                    intent.putExtra("image", adapter.getItem(position)!!.imageLink)
                    intent.putExtra("dialogTheme", dialogTheme)
                    startActivity(intent)
                }
               else {
                    // Non-subscribers get the ad offer unless the tapped name is in firstNames,
                    // which opens the details as if subscribed.
                    if (firstNames.isEmpty() || !firstNames.contains(adapter.getItem(position)!!.name)) {
                        showAdDialog(position)
                    } else {
                        intent.putExtra("subscribed", true)
                        intent.putExtra("name", adapter.getItem(position)!!.name)
                        intent.putExtra("link", adapter.getItem(position)!!.downloadLink)
                        intent.putExtra("description", adapter.getItem(position)!!.description)
                        intent.putExtra("downloadName", adapter.getItem(position)!!.downloadName)
                        intent.putExtra("image", adapter.getItem(position)!!.imageLink)
                        intent.putExtra("dialogTheme", dialogTheme)
                        startActivity(intent)
                    }
                }
            }
        })

        clearSelections()
        category1.setBackgroundResource(R.drawable.bottom_click)
        category = category1.text.toString()

        /**
         * Fills the three buttons from offset 0 and selects the first of them.
         */
        updateCategories()
        hideSearchPanel()

        left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (loaded) {
                    // Paging left wraps: from offset 3 it moves to 0, and from 0 it jumps to
                    // maxOffset (6).
                    if (offset > 0) {
                        offset -= 3
                    } else {
                        offset = maxOffset
                    }
                    // updateCategories resets the selected category to the first visible button,
                    // and loadData then reloads the same theme for it.
                    updateCategories()
                    loadData(theme)
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }
            }
        })

        right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (loaded) {
                    // Paging right wraps: offset 3 becomes 6, and at 6 it returns to 0.
                    if (offset < maxOffset) {
                        offset += 3
                    } else {
                        offset = 0
                    }
                    updateCategories()
                    loadData(theme)
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }
            }
        })

        category1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each category button highlights itself, stores its text as the category and
                // reloads the current theme; it is ignored while a load runs.
                if (loaded) {
                    clearSelections()
                    category1.setBackgroundResource(R.drawable.bottom_click)
                    category = category1.text.toString()
                    loadData(theme)
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }

            }
        })

        category2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (loaded) {
                    clearSelections()
                    category2.setBackgroundResource(R.drawable.bottom_click)
                    category = category2.text.toString()
                    loadData(theme)
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }
            }
        })

        category3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (loaded) {
                    clearSelections()
                    category3.setBackgroundResource(R.drawable.bottom_click)
                    category = category3.text.toString()
                    loadData(theme)
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }

            }
        })

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters the adapter on every edit, including the empty text written by
                // clearSelections.
                adapter.getFilter().filter(s)
            }

            override fun afterTextChanged(s: Editable?) {


            }
        })

        favorite.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (loaded) {
                    // Subscribers open the favorites screen; others are sent to a subscribe screen
                    // chosen by subType, where 2 and 3 select the image and video variants and any
                    // other value the default one.
                    if ((activity as MainActivity).subscribed) {
                        Intent(activity, FavoriteActivity::class.java).also { startActivity(it) }
                    } else {
                        var intent = Intent(activity, SubscribeActivity::class.java)
                        if (subType == 2) {
                            intent = Intent(activity, ImagesSubscribeActivity::class.java)
                        }
                        if (subType == 3) {
                            intent = Intent(activity, VideoSubscribeActivity::class.java)
                        }

                        intent.also { startActivity(it) }
                    }
                } else {
                    Toast.makeText(activity!!, "Please, wait", Toast.LENGTH_SHORT).show()
                }
            }
        })

        info.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(activity, SubscribeActivity::class.java)
                if (subType == 2) {
                    intent = Intent(activity, ImagesSubscribeActivity::class.java)
                }
                if (subType == 3) {
                    intent = Intent(activity, VideoSubscribeActivity::class.java)
                }

                // The target is built either way, but only non-subscribers are navigated; for
                // subscribers the tap does nothing.
                if (!(activity as MainActivity).subscribed) {
                    intent.also { startActivity(it) }
                }
            }
        })

        return view
    }

    /**
     * Offers a rewarded video for the item at index: ShowAdClickListener handles the yes button,
     * and the no button opens the details with subscribed set to false, then cancels the dialog.
     */
    fun showAdDialog(index: Int) {
        val alertDialog = AlertDialog.Builder(activity!!)
        val dialogLayout = layoutInflater.inflate(R.layout.reward_dialog, null)
        alertDialog.setView(dialogLayout)
        val dialogText: TextView = dialogLayout.findViewById(R.id.dialogText)
        val yesButton: TextView = dialogLayout.findViewById(R.id.yesButton)
        val noButton: TextView = dialogLayout.findViewById(R.id.noButton)
        // dropLast(1) trims one character from the theme, so a theme of "maps" reads as "map".
        dialogText.text = "Watch Video and get this ${dialogTheme.dropLast(1)} for Free!"
        val dialog = alertDialog.create()
        yesButton.setOnClickListener(ShowAdClickListener(this, dialog, index))
        noButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity!!, InfoActivity::class.java)
                intent.putExtra("subscribed", false)
                intent.putExtra("name", adapter.getItem(index)!!.name)
                intent.putExtra("link", adapter.getItem(index)!!.downloadLink)
                intent.putExtra("description", adapter.getItem(index)!!.description)
                intent.putExtra("downloadName", adapter.getItem(index)!!.downloadName)
                intent.putExtra("image", adapter.getItem(index)!!.imageLink)
                intent.putExtra("dialogTheme", dialogTheme)
                startActivity(intent)
                dialog.cancel()
            }
        })
        dialog.show()
    }

    /**
     * Shows categories offset..offset+2; a list shorter than offset + 3 throws
     * IndexOutOfBoundsException. It ends by selecting the first button, overriding any earlier
     * selection.
     */
    fun updateCategories() {
        category1.text = categories.get(offset + 0)
        category2.text = categories.get(offset + 1)
        category3.text = categories.get(offset + 2)
        clearSelections()
        category1.setBackgroundResource(R.drawable.bottom_click)
        category = category1.text.toString()
    }

    /**
     * Besides clearing the highlights, it closes the search panel and empties the search text,
     * which resets the adapter filter through the TextWatcher.
     */
    fun clearSelections() {
        category1.setBackgroundColor(resources.getColor(android.R.color.transparent))
        category2.setBackgroundColor(resources.getColor(android.R.color.transparent))
        category3.setBackgroundColor(resources.getColor(android.R.color.transparent))

        hideSearchPanel()
        searchIsOpened = false
        search.setText("")

    }

    fun hideSearchPanel() {
        search.visibility = View.GONE
        favorite.visibility = View.GONE
        info.visibility = View.GONE
        searchPanel.visibility = View.GONE
    }

    fun showSearchPanel() {
        search.visibility = View.VISIBLE
        favorite.visibility = View.VISIBLE
        info.visibility = View.VISIBLE
        searchPanel.visibility = View.VISIBLE
    }

    /**
     * Toggles the panel and keeps searchIsOpened in step with its visibility.
     */
    fun triggerSearchPanel() {
        if (searchIsOpened) {
            hideSearchPanel()
            searchIsOpened = false
        } else {
            showSearchPanel()
            searchIsOpened = true
        }
    }

    /**
     * Empties all lists and the adapter before the new thread starts, so rows from the previous
     * theme or category never mix with the new ones.
     */
    open fun loadData(child: String) {
        theme = child
        dialogTheme = child
        items.clear()
        itemsFiltered.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        firstNames.clear()
        progressBar.visibility = View.VISIBLE
        // Captures the category now, so a later button change cannot alter what this thread loads.
        val currentCategory = category
        loaded = false
        thread = Thread(LoadDataRunnable(this, child, currentCategory))
        thread.start()
    }

    /**
     * Saves a file under name in the public Downloads directory, using the system DownloadManager
     * on Android 10 and later and Fuel on older versions.
     */
    fun downloadFile(url: String, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val path = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val destination = File(path, name)
            val request = DownloadManager.Request(Uri.parse(url))
            request.addRequestHeader("Accept", "*/*")
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            val downloadManager = activity!!.getSystemService(
                Context.DOWNLOAD_SERVICE
            ) as DownloadManager
            // The system performs the download after enqueue, so this branch shows no result of
            // its own.
            downloadManager.enqueue(request)
        } else {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val destination = File(path, name)
            // Fuel writes the response body straight into destination and reports the outcome in
            // the response callback.
            Fuel.download(url)
                .fileDestination { res, req ->
                    destination
                }
                .progress { _, _ -> }
                .response { _, _, result ->
                    // A network error or an error status leaves no file to report.
                    if (result is Result.Failure) {
                        Toast.makeText(activity!!, "Download failed", Toast.LENGTH_LONG).show()
                        return@response
                    }
                    Log.i("tag", "download complete")
                    // The toast shows the absolute path of the saved file.
                    val dest = destination.path
                    if (name.endsWith("_1.png")) {
                        Toast.makeText(activity!!, "File downloaded to " + dest + ")", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity!!, "File downloaded to " + dest + ")", Toast.LENGTH_LONG).show()
                    }
                }
        }
    }
}
