/*
 * Shows each ProjectInfo's project name in a single-text row and calls onItemClick with the tapped
 * project. A new row inflates the layout and stores a ViewHolder in its tag. A recycled row takes
 * its holder back from the tag, so the TextView is looked up only once per row.
 */
package `is`.leap.android.creator.ui.debug.b.a

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.project.info.ProjectInfo

class ProjectListAdapter(
        private val context: Activity,
        private val items: List<ProjectInfo>,
        private val onItemClick: (ProjectInfo) -> Unit
) : ArrayAdapter<ProjectInfo>(context, R.layout.wfx_list_item_text, items) {

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context)
                    .inflate(R.layout.wfx_list_item_text, parent, false)
            holder.txtName = view.findViewById(R.id.txt_name) as TextView
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        holder.txtName.text = items[position].projectParameters.projectName

        // Each bind replaces the row's listener, so a recycled row reports the project at its
        // current position and not the one it first showed.
        view.setOnClickListener { _ ->
            run {
                onItemClick(items[position])
            }
        }

        return view
    }

    private class ViewHolder {
        lateinit var txtName: TextView
    }

}
