/*
 * Lists user properties as name and value rows. Tapping a row passes the property at its position
 * to onItemClick. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package `is`.leap.android.creator.ui.debug.userProps

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.data.UserProperty

internal class PropertyListAdapter(
    private val context: Activity,
    private val items: List<UserProperty>,
    private val onItemClick: (UserProperty) -> Unit
) : ArrayAdapter<UserProperty>(context, R.layout.wfx_list_item_text_value, items) {

    /**
     * Looks up the item when the tap happens, using the position captured at the last bind.
     */
    private fun handleItemClick(position: Int, view: View?) {
        onItemClick(items[position])
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.wfx_list_item_text_value, parent, false)
            holder.txtName = view.findViewById(R.id.txt_name)
            holder.txtValue = view.findViewById(R.id.txt_value)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val item = items[position]
        holder.txtName.text = item.name
        // Text sizes are set in sp on every bind, overriding whatever the row layout declares.
        holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        holder.txtValue.text = item.value
        holder.txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // Replaced on each bind, so a recycled row reports its current position rather than the
        // one it was first bound to.
        view.setOnClickListener { v -> handleItemClick(position, v) }
        return view
    }

    private class ViewHolder {
        lateinit var txtName: TextView
        lateinit var txtValue: TextView
    }
}
