/*
 * Binds ValidationEndPoint items to list rows that show each endpoint's name and a status icon
 * chosen from its apiState, and passes row clicks to onItemClick. getView reuses recycled rows
 * through a ViewHolder stored in the view tag, so the layout is inflated and its two views are
 * looked up only when a row is first created. Clicks on an item whose state is loading are
 * ignored.
 */
package `is`.leap.android.creator.ui.debug.a.a

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.data.ApiState
import `is`.leap.android.creator.model.data.ValidationEndPoint

internal class NetworkApiListAdapter(
    private val context: Activity,
    private val items: ArrayList<ValidationEndPoint>,
    private val onItemClick: ((endPoint: ValidationEndPoint) -> Unit)
) : ArrayAdapter<ValidationEndPoint>(context, R.layout.wfx_list_item_network_api_info, items) {

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context)
                .inflate(R.layout.wfx_list_item_network_api_info, parent, false)
            holder.txtApiTitle = view.findViewById(R.id.txt_api_name) as TextView
            holder.imgApiStatus = view.findViewById(R.id.img_api_status) as ImageView
            view.tag = holder
        } else {
            // Every row inflated above stores its holder in the tag, so this cast holds for rows
            // that this adapter created.
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        val endPointInfo: ValidationEndPoint = items[position]
        holder.txtApiTitle.text = endPointInfo.name

        // Each state is compared with the shared instance of its ApiState type. Any other state
        // leaves the icon unchanged.
        when (items[position].apiState) {
            ApiState.Error.instance -> holder.imgApiStatus.setImageResource(R.drawable.ic_wfx_error)
            ApiState.Success.instance -> holder.imgApiStatus.setImageResource(R.drawable.ic_wfx_done)
            ApiState.Loading.instance -> holder.imgApiStatus.setImageResource(R.drawable.ic_wfx_progress)
            else -> {}
        }

        // A new listener replaces the old one on every bind. It reads items[position] when clicked
        // rather than using endPointInfo, so it checks the entry's apiState as it is at click
        // time.
        view.setOnClickListener { _ ->
            run {
                // Items still loading are not clickable
                if (items[position].apiState == ApiState.Loading.instance) {
                    return@setOnClickListener
                }

                onItemClick(items[position])
            }
        }

        return view
    }

    /**
     * Both fields are set right after inflation and before any read.
     */
    private class ViewHolder {
        lateinit var txtApiTitle: TextView
        lateinit var imgApiStatus: ImageView
    }

}
