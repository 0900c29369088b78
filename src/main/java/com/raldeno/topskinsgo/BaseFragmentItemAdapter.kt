/*
 * Fills the list rows of a BaseFragment, reading every position from the fragment's itemsFiltered
 * list rather than from the items given to the ArrayAdapter constructor. Each row shows the item's
 * bitmap and name. A lock icon appears when the activity is not subscribed and the name is not in
 * firstNames. The favorite icon is filled or outlined depending on favNames. Taps on the favorite
 * button go to a FavoriteClickListener built from this adapter, the position and the button, and
 * filtering is handed to ItemListFilter.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray

class BaseFragmentItemAdapter(
    val fragment: BaseFragment,
    val favNames: ArrayList<String>,
    val favoriteItems: JSONArray,
    val sPref: SharedPreferences,
    context: Context,
    resource: Int,
    textViewResourceId: Int,
    items: List<BaseFragment.Item>
) : ArrayAdapter<BaseFragment.Item>(context, resource, textViewResourceId,items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The superclass inflates or recycles the row and fills its text view through the
        // overridden getItem; the lines below then overwrite what the row shows.
        val view = super.getView(position, convertView, parent)
        val icon = view.findViewById<ImageView>(R.id.background)
        val nameView = view.findViewById<TextView>(R.id.name)
        val favorite = view.findViewById<ImageButton>(R.id.favoriteButton)
        val lock = view.findViewById<ImageView>(R.id.locked)
        // Items outside the free set are locked until the user subscribes
        if (!(fragment.activity as MainActivity).subscribed && !fragment.firstNames.contains(
                fragment.itemsFiltered[position].name)
        ) {
            lock.visibility = View.VISIBLE
        } else {
            lock.visibility = View.GONE
        }
        icon.setImageBitmap(fragment.itemsFiltered[position].image)
        nameView.text = fragment.itemsFiltered[position].name
        if (favNames.contains(fragment.itemsFiltered[position].name)) {
            favorite.setImageResource(R.drawable.favourite_r)
        } else {
            favorite.setImageResource(R.drawable.favourite_w)
        }
        // A new listener is set on each bind, so a recycled row never keeps the position of the
        // item it showed before.
        favorite.setOnClickListener(FavoriteClickListener(this, position, favorite))
        return view
    }

    override fun getCount(): Int {
        // Count and items both come from itemsFiltered, so the rows change only when the fragment
        // changes that list and the adapter is notified.
        return fragment.itemsFiltered.size
    }

    override fun getItem(position: Int): BaseFragment.Item {
        return fragment.itemsFiltered[position]
    }

    override fun getFilter(): Filter {
        return ItemListFilter(this)
    }
}
