/*
 * Loads one page of skin entries from a shared JSON tree, fetches each entry's preview bitmap with
 * Glide, and shows the page in the list adapter once every image has arrived. loadData clears the
 * shared lists, shows the progress bar and splits the current category into a name and a page
 * number. It then starts a background thread that picks the page's index range and queues one
 * Glide request per entry. Each image callback adds an Item to items, and whichever callback
 * brings the count up to the page size sorts the list, fills firstNames, sets loaded and, on the
 * UI thread, copies items into itemsFiltered and hides the progress bar.
 */
package com.raldeno.topskinsgo

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Category strings follow the "<name> <page>" form that loadData splits, with pages 1 to 3 for
 * each name.
 */
class SkinsFragment(categories: ArrayList<String>, layout: Int) :
    BaseFragment(categories, layout) {

    /**
     * Supplies the fifteen fixed category strings and the skins row layout, then assigns the same
     * two values again to the inherited properties.
     */
    constructor() : this(
        arrayListOf(
            "AnimeSkin 1", "AnimeSkin 2", "AnimeSkin 3", "BoySkin 1",
            "BoySkin 2", "BoySkin 3", "FnafSkin 1", "FnafSkin 2", "FnafSkin 3", "GirlSkin 1", "GirlSkin 2",
            "GirlSkin 3", "InvisibleSkin 1", "InvisibleSkin 2", "InvisibleSkin 3"
        ), R.layout.list_item_skins
    ) {
        this.layout = R.layout.list_item_skins
        this.categories = arrayListOf(
            "AnimeSkin 1", "AnimeSkin 2", "AnimeSkin 3", "BoySkin 1",
            "BoySkin 2", "BoySkin 3", "FnafSkin 1", "FnafSkin 2", "FnafSkin 3", "GirlSkin 1", "GirlSkin 2",
            "GirlSkin 3", "InvisibleSkin 1", "InvisibleSkin 2", "InvisibleSkin 3"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The first load always uses the "skins" branch, which reads id and imageLink instead of
        // name, fileName and images.
        loadData("skins")
        maxOffset = 12
        return view
    }

    override fun loadData(child: String) {
        // The clears below drop the previous page before the thread refills it, which matters
        // because completion is detected from items.size.
        theme = child
        dialogTheme = child
        items.clear()
        itemsFiltered.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        firstNames.clear()
        progressBar.visibility = View.VISIBLE
        // Category has the form "<name> <page>"
        val splited = category.split(" ")
        Log.d("SPLITTT", splited[0])
        // A category with no part after the space fails at splited[1], and a non-numeric part
        // makes parseInt throw.
        var page = Integer.parseInt(splited[1])
        var currentCategory = splited[0]
        loaded = false
        thread = Thread {
            // If the branch or category is missing, the thread ends without adding items, so
            // loaded stays false and the progress bar stays visible.
            if (!json.has(child) || !json.getJSONObject(child).has(currentCategory)) {
                return@Thread
            }
            // toJSONArray takes the values in the order of names(), so the slice below follows
            // that key order, not the sorted display order.
            val jsonArray = json.getJSONObject(child).getJSONObject(currentCategory)
                .toJSONArray(json.getJSONObject(child).getJSONObject(currentCategory).names())
                ?: return@Thread // An empty category has no names, so there is nothing to load.
            // Each page shows one third of the entries of the category
            val sectionSize = jsonArray.length() / 3
            // Example: ten entries give sectionSize 3, so page 1 covers indexes 0 to 3, page 2
            // covers 4 to 6 and page 3 covers 7 to 9; any page value other than 2 or 3 uses page
            // 1's range.
            var end = sectionSize
            var pos = 0
            if (page == 2) {
                pos = sectionSize + 1
                end = sectionSize * 2
            }
            if (page == 3) {
                pos = sectionSize * 2 + 1
                end = jsonArray.length() - 1
            }
            // With fewer than three entries sectionSize is 0, so page 2's range 1..0 is empty and
            // nothing is queued.
            if (pos <= end) {
                var i = pos
                while (true) {
                    val entry = jsonArray.getJSONObject(i)
                    var imageLink = ""
                    // Entries under "skins" use id as the name and as the file base name (id plus
                    // ".png") and take a flat imageLink, while other branches read name, fileName
                    // and images.image1.
                    if (child != "skins") {
                        imageLink = entry.getJSONObject("images").getString("image1")
                    } else {
                        imageLink = entry.getString("imageLink")
                    }
                    var fileName = ""
                    if (child != "skins") fileName =
                        entry.getString("fileName") else fileName = entry.getString("id").plus(".png")
                    var name = ""
                    if (child != "skins") name =
                        entry.getString("name") else name = entry.getString("id")
                    var fileLink = ""
                    // fileLink and the English description are optional and stay empty strings
                    // when they are absent.
                    if (entry.has("fileLink")) {
                        fileLink = entry.getString("fileLink")
                    }
                    var descriptionString = ""
                    if (entry.has("descriptions")) {
                        if (entry.getJSONObject("descriptions")
                                .has("en")
                        ) {
                            descriptionString = entry.getJSONObject("descriptions").getString("en")
                        }
                    }
                    // When the fragment has no activity, no request is queued, so that entry never
                    // reaches items and the page-size count below is not reached.
                    if (activity != null) {
                        // The request is tied to the application context, and
                        // DiskCacheStrategy.ALL caches both the source data and the decoded image
                        // on disk.
                        Glide.with(activity!!.getApplicationContext())
                            .asBitmap().load(imageLink)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(object : CustomTarget<Bitmap>() {
                                public override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    val item = Item(name, resource,
                                        imageLink, fileLink, fileName, descriptionString)
                                    items.add(item)
                                    // The page's last image to arrive, in whatever order, finishes the loading
                                    if (items.size == end - pos + 1) {
                                        // Sorting only after the last arrival gives a name order
                                        // that does not depend on download order; firstNames then
                                        // takes the first names, up to count of them.
                                        items.sortBy { it.name }
                                        for (index in 0 until items.size) {
                                            if (index < count) {
                                                firstNames.add(items[index].name)
                                            }
                                        }
                                        loaded = true
                                        activity?.runOnUiThread {
                                            // itemsFiltered gets its own copy on the UI thread, so
                                            // later changes to items do not alter it.
                                            itemsFiltered = ArrayList(items)
                                            adapter.notifyDataSetChanged()
                                            progressBar.visibility = View.GONE
                                        }
                                    }
                                }

                                public override fun onLoadFailed(errorDrawable: Drawable?) {
                                    super.onLoadFailed(errorDrawable)
                                    // Fall back to a placeholder preview image
                                    if (activity != null){
                                        Glide.with(activity!!.getApplicationContext())
                                            .asBitmap().load("https://storage.example/o/no_preview.png?alt=media&token=YOUR_TOKEN")
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(object : CustomTarget<Bitmap>(){
                                                override fun onLoadCleared(placeholder: Drawable?) {
                                                }

                                                // Neither image loaded: the item is still added, with an
                                                // empty picture, so the page can complete.
                                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                                    onResourceReady(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), null)
                                                }

                                                override fun onResourceReady(
                                                    resource: Bitmap,
                                                    transition: Transition<in Bitmap>?
                                                ) {
                                                    // The captured imageLink is overwritten before the
                                                    // Item is built, so the item records the placeholder
                                                    // URL rather than the failed one.
                                                    imageLink = "https://storage.example/o/no_preview.png?alt=media&token=YOUR_TOKEN"
                                                    val item = Item(name, resource,
                                                        imageLink, fileLink, fileName, descriptionString)
                                                    items.add(item)
                                                    if (items.size == end - pos + 1) {
                                                        // If category changed while the images loaded, this
                                                        // path calls loadData again, which clears items and
                                                        // loads the newly selected page instead of showing
                                                        // this one.
                                                        if(category != "$currentCategory $page") {
                                                            loadData(child)
                                                            return
                                                        }
                                                        items.sortBy { it.name }
                                                        for (index in 0 until items.size) {
                                                            if (index < count) {
                                                                firstNames.add(items[index].name)
                                                            }
                                                        }
                                                        loaded = true
                                                        activity?.runOnUiThread {
                                                            itemsFiltered = ArrayList(items)
                                                            adapter.notifyDataSetChanged()
                                                            progressBar.visibility = View.GONE
                                                        }
                                                    }
                                                }
                                            })
                                    }
                                }
                                override fun onLoadCleared(placeholder: Drawable?) {

                                }
                            })
                    }
                    // The exit test sits at the end of the loop, so index end itself is loaded
                    // before the loop stops.
                    if(i == end) break
                    else i += 1
                }
            }
        }
        // loadData returns right away, and the list appears later, when the last image callback
        // fires.
        thread.start()
    }
}
