/*
 * Shows each FilterType as a checkbox row and keeps the ticked type strings in a set. Every tick
 * or untick reports the whole current selection to the FilterChangeListener. Checked state is read
 * from that set on each bind, so a recycled row does not show another item's state.
 */
package `is`.leap.android.creator.ui.debug.logging.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.data.FilterType

class FilterTypeAdapter(private val context: Context, items: List<FilterType>, private val filterChangeListener: FilterChangeListener) : ArrayAdapter<FilterType>(context, R.layout.wfx_list_item_checkbox, items) {
    private class ViewHolder {
        lateinit var logType: CheckBox
    }

    private var items: List<FilterType>
    /**
     * Holds type values, not display text. A set ignores duplicates, and its iteration order, not
     * the list order, decides the order in which types are reported.
     */
    private val selectedTypes = HashSet<String>()

    init {
        this.items = items
    }

    private fun handleCheckChanged(item: FilterType, buttonView: CompoundButton?, isChecked: Boolean) {
        updateSelection(item, isChecked)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.wfx_list_item_checkbox, parent, false)
            holder.logType = view.findViewById(R.id.wfx_id_checkbox)
            view.setTag(holder)
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val item: FilterType = items.get(position)
        holder.logType.text = item.text
        // Without clearing first, setting isChecked below would run the listener bound for this
        // row's previous item and change that item's selection.
        holder.logType.setOnCheckedChangeListener(null)
        holder.logType.isChecked = selectedTypes.contains(item.type)
        // Set on each bind so a recycled checkbox reports its current item. Setting text does not
        // reset the checked state, so it is restored from the selection before the listener is set.
        holder.logType.setOnCheckedChangeListener { buttonView, isChecked -> handleCheckChanged(item, buttonView, isChecked) }
        return view
    }

    private fun updateSelection(item: FilterType, isChecked: Boolean) {
        if (isChecked) {
            selectedTypes.add(item.type)
        } else {
            selectedTypes.remove(item.type)
        }
        // Passes a copy, so later changes to the set do not alter a list the listener has kept.
        // Removing a type that is not in the set changes nothing.
        filterChangeListener.onFilterChanged(selectedTypes.toList())
    }

    interface FilterChangeListener {
        fun onFilterChanged(selectedTypes: List<String>)
    }
}
