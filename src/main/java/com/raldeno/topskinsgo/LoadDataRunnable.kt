/*
 * Loads one category of items from the fragment's JSON, under the child key and then the category
 * key, and builds an Item for each entry once its image has been fetched as a bitmap. Entries
 * under "skins" use id and imageLink in place of the other field names. Each image load finishes
 * asynchronously and appends to fragment.items. The callback that brings the list size up to the
 * entry count sorts by name, records the first count names in firstNames, marks the fragment
 * loaded and publishes a copy to itemsFiltered on the UI thread. A failed image falls back to a
 * fixed placeholder picture, and then to a 1×1 bitmap.
 */
package com.raldeno.topskinsgo

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Built per load with the JSON key to read (child) and the category to read under it.
 */
class LoadDataRunnable(
    private val fragment: BaseFragment,
    private val child: String,
    private val currentCategory: String
):Runnable{
    /**
     * Returns early when either the child or category key is missing; otherwise it only queues
     * image requests and returns before any Item exists.
     */
    override fun run() {
        if (fragment.json.has(child)) {
            if (fragment.json.getJSONObject(child).has(currentCategory)) {
                // toJSONArray over the object's own names turns a keyed object into a list of its
                // values, one per entry.
                val subjObjList = fragment.json.getJSONObject(child).getJSONObject(currentCategory)
                    .toJSONArray(fragment.json.getJSONObject(child)
                        .getJSONObject(currentCategory)
                        .names()
                    ) ?: return // An empty category has no names, so there is nothing to load.
                // Each entry starts its own image request; items is filled later by the callbacks,
                // not by this loop.
                for (i in 0..subjObjList.length() - 1) {
                    val subjObj = subjObjList.getJSONObject(i)
                    // Declared var because the fallback path replaces it with the placeholder link
                    // before the Item is built.
                    var imageLink = if(child != "skins"){
                        subjObj.getJSONObject("images").getString("image1")
                    } else {
                        subjObj.getString("imageLink")
                    }
                    // For skins the id serves as both the name and the file stem, e.g. id "m4"
                    // gives name "m4" and file "m4.png".
                    val fileName = if(child != "skins"){
                        subjObj.getString("fileName")
                    } else {
                        subjObj.getString("id")+".png"
                    }
                    val name = if(child != "skins"){
                        subjObj.getString("name")
                    } else {
                        subjObj.getString("id")
                    }
                    // A missing fileLink or English description becomes an empty string; the other
                    // fields use getString, which throws JSONException when a key is absent and
                    // stops the loop.
                    val fileLink = if(subjObj.has("fileLink")){
                        subjObj.getString("fileLink")
                    } else ""
                    val description = if(subjObj.has("descriptions") && subjObj.getJSONObject("descriptions").has("en")){
                        subjObj.getJSONObject("descriptions").getString("en")
                    } else ""
                    // With no activity this entry is never requested, so it never counts toward
                    // the completion check.
                    this.fragment.activity?.let {
                        Glide.with(it.applicationContext).asBitmap()
                            .load(imageLink)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(object: CustomTarget<Bitmap>(){
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {


                                    // All callbacks of the batch append to the same list;
                                    // completion is detected only by comparing its size with the
                                    // entry count.
                                    fragment.items.add(
                                        BaseFragment.Item(
                                            name,
                                            resource,
                                            imageLink,
                                            fileLink,
                                            fileName,
                                            description
                                        )
                                    )

                                    // Bitmaps arrive in any order, e.g. with 4 entries whichever
                                    // callback finishes fourth runs this block, so sorting by name
                                    // happens once here.
                                    if(fragment.items.size == subjObjList.length()){
                                        if(fragment.items.size > 1){
                                            fragment.items.sortBy {
                                                it.name
                                            }
                                        }
                                        // firstNames gets only the first count names after
                                        // sorting, e.g. count 3 and 10 items adds indices 0 to 2.
                                        for (j in 0..fragment.items.size - 1){
                                            if(j < fragment.count){
                                                fragment.firstNames.add(fragment.items[j].name)
                                            }
                                        }
                                        fragment.loaded = true
                                        fragment.activity?.runOnUiThread{
                                            // A copy is published so the filter's clear or
                                            // reassignment of itemsFiltered leaves items intact.
                                            fragment.itemsFiltered = ArrayList(fragment.items)
                                            fragment.adapter.notifyDataSetChanged()
                                            fragment.progressBar.visibility = View.GONE
                                        }

                                    }
                                }
                                override fun onLoadCleared(placeholder: Drawable?) {
                                }

                                // Fall back to the "no preview" image when the item image can't be loaded
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    super.onLoadFailed(errorDrawable)
                                    fragment.activity?.let {
                                        Glide.with(it.applicationContext).asBitmap()
                                            .load("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/no_preview.png?alt=media&token=YOUR_TOKEN")
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(object: CustomTarget<Bitmap>(){
                                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                                                    // Set only once the placeholder has loaded, so the
                                                    // Item's link names the picture it carries.
                                                    imageLink = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/no_preview.png?alt=media&token=YOUR_TOKEN"

                                                    fragment.items.add(
                                                        BaseFragment.Item(
                                                            name,
                                                            resource,
                                                            imageLink,
                                                            fileLink,
                                                            fileName,
                                                            description
                                                        )
                                                    )

                                                    if(fragment.items.size == subjObjList.length()){
                                                        // Unlike the direct path, if the fragment's category
                                                        // changed while loading, this restarts loadData for
                                                        // child instead of sorting and publishing.
                                                        if(fragment.category != currentCategory){
                                                            fragment.loadData(child)
                                                            return
                                                        }
                                                        if(fragment.items.size > 1){
                                                            fragment.items.sortBy {
                                                                it.name
                                                            }
                                                        }
                                                        for (j in 0..fragment.items.size - 1){
                                                            if(j < fragment.count){
                                                                fragment.firstNames.add(fragment.items[j].name)
                                                            }
                                                        }
                                                        // Same sorting, firstNames and publishing steps as
                                                        // the direct path.
                                                        fragment.loaded = true
                                                        fragment.activity?.runOnUiThread{
                                                            fragment.itemsFiltered = ArrayList(fragment.items)
                                                            fragment.adapter.notifyDataSetChanged()
                                                            fragment.progressBar.visibility = View.GONE
                                                        }
                                                    }
                                                }
                                                override fun onLoadCleared(placeholder: Drawable?) {
                                                }

                                                // Neither image loaded: the item is still added, with an
                                                // empty picture, so the count can reach the batch size.
                                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                                    // Routes through the success handler so this entry
                                                    // still reaches the completion check.
                                                    onResourceReady(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), null)
                                                }
                                            })
                                    }


                                }
                            })
                    }
                }
            }
        }
    }

}
