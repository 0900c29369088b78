/*
 * Toggles the clicked item in the adapter's favourites: an item whose name is already listed is
 * removed, otherwise a JSON record of its name, links, download name and description is appended.
 * Either way the name list is rebuilt from the JSON array, the array is saved as a string under
 * "favorite" in the adapter's preferences, and the button icon switches.
 */
package com.raldeno.topskinsgo

import android.view.View
import android.widget.ImageButton
import org.json.JSONObject

class FavoriteClickListener(
    private val adapter: BaseFragmentItemAdapter,
    private val position: Int,
    private val favorite: ImageButton
):View.OnClickListener {
    override fun onClick(view: View?) {
        // Position indexes itemsFiltered, so it must match the list the adapter currently shows.
        val item = adapter.fragment.itemsFiltered[position]
        val favNames = adapter.favNames
        val favItems = adapter.favoriteItems
        val sPref = adapter.sPref
        if(favNames.contains(item.name)){
            var index = 0
            // If several entries share the name, the last one is removed.
            for (i in 0..favItems.length() - 1){
                if(favItems.getJSONObject(i).getString("name") == item.name){
                    index = i
                }
            }
            favItems.remove(index)
            favNames.clear()
            for (i in 0..favItems.length() - 1){
                favNames.add(favItems.getJSONObject(i).getString("name"))
            }
            sPref.edit().putString("favorite",favItems.toString()).apply()
            favorite.setImageResource(R.drawable.favourite_w)
        } else {
            val obj = JSONObject()
                .put("name",item.name)
                .put("imageLink",item.imageLink)
                .put("downloadLink", item.downloadLink)
                .put("downloadName", item.downloadName)
                .put("description", item.description)

            favItems.put(obj)
            favNames.clear()
            for (i in 0..favItems.length() - 1){
                favNames.add(favItems.getJSONObject(i).getString("name"))
            }
            sPref.edit().putString("favorite",favItems.toString()).apply()
            favorite.setImageResource(R.drawable.favourite_r)
        }
    }

}
