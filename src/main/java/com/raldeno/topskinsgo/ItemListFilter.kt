/*
 * Filters the fragment's items by name: performFiltering picks those whose lowercased name
 * contains the lowercased query, and publishResults makes that list the fragment's itemsFiltered
 * and refreshes the adapter.
 */
package com.raldeno.topskinsgo

import android.widget.Filter
import java.util.Locale

class ItemListFilter(private val adapter: BaseFragmentItemAdapter): Filter() {

    override fun performFiltering(s: CharSequence): FilterResults {
        val results = FilterResults()
        // An empty query returns a copy of the items list, as a finished load publishes.
        if (s.isEmpty()) {
            results.count = adapter.fragment.items.size
            results.values = ArrayList(adapter.fragment.items)
        } else {
            val founded = mutableListOf<BaseFragment.Item>()
            for (i in adapter.fragment.items){
                // Case is ignored using the default locale, e.g. query "ak" matches "AK-47".
                if(i.name.lowercase(Locale.getDefault()).contains(s.toString().lowercase(Locale.getDefault()))){
                    founded.add(i)
                }
                // These are set inside the loop, so with no items values stays null and
                // publishResults clears the shown list.
                results.count = founded.size
                results.values = founded
            }
        }
        return results
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(s: CharSequence, results: FilterResults) {
        if (results.values != null) {
            adapter.fragment.itemsFiltered = results.values as ArrayList<BaseFragment.Item>
        } else adapter.fragment.itemsFiltered.clear()
        adapter.notifyDataSetChanged()
    }
}
