/*
 * Binds log entries to list rows. Each row shows a coloured, bracketed header built from the
 * entry's fields, the message with status markers swapped for symbols, and a formatted timestamp.
 * Row count and lookup come from the entries list, which appendEntries grows, rather than from the
 * list given to the ArrayAdapter base. Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package `is`.leap.android.creator.ui.debug.logging

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.h.AndroidUtils
import `is`.leap.android.creator.h.setGone
import `is`.leap.android.creator.h.setVisible
import `is`.leap.android.logging.model.WfxLogEntry
import java.util.Date

internal class LiveLogAdapter(
    private val context: Activity,
    items: List<WfxLogEntry>
) : ArrayAdapter<WfxLogEntry>(context, R.layout.wfx_activity_live_logging, items) {
    /**
     * Cached row views, created once per inflated row and stored in its tag so that recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        lateinit var txtLogTitle: TextView
        lateinit var txtLogMsg: TextView
        lateinit var txtLogTimeStamp: TextView
    }

    /**
     * Backs getCount and getView. It starts as the constructor list and is replaced, not mutated,
     * when entries are appended.
     */
    var entries: List<WfxLogEntry> = items

    /**
     * Replaces every occurrence of each marker, so "Step 2 [PASS]" becomes "Step 2 ✅". Text
     * without markers comes back unchanged.
     */
    private fun decorateStatusMarkers(value: String): String {
        var result = value
        if (result.contains("[PASS]")) {
            result = result.replace("[PASS]", "✅")
        }
        if (result.contains("[FAIL]")) {
            result = result.replace("[FAIL]", "❌")
        }
        return result
    }

    /**
     * Concatenation builds a new list. It does not call notifyDataSetChanged itself.
     */
    fun appendEntries(fetchLogList: List<WfxLogEntry>) {
        entries = entries + fetchLogList
    }

    override fun getCount(): Int {
        return entries.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.wfx_item_log, parent, false)
            holder.txtLogTitle = view.findViewById(R.id.wfx_txt_log_title)
            holder.txtLogMsg = view.findViewById(R.id.wfx_txt_log_message)
            holder.txtLogTimeStamp = view.findViewById(R.id.wfx_txt_log_timestamp)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val entry = entries[position]
        val headerText = formatLogHeader(entry)
        holder.txtLogTitle.text = headerText
        val messageText = entry.message
        // A recycled row may still carry the previous entry's message, so both branches set the
        // message view. A null or empty message calls setGone; otherwise the text is set and
        // setVisible is called.
        if (messageText == null || messageText.isEmpty()) {
            holder.txtLogMsg.setGone()
        } else {
            holder.txtLogMsg.text = decorateStatusMarkers(messageText)
            holder.txtLogMsg.setVisible()
        }
        holder.txtLogTimeStamp.text = AndroidUtils.formatDateWithMillis(Date(entry.timestamp))
        return view
    }

    /**
     * Builds "[type]", then optional "[subType]", "[sdk]" for type Public, "[title]" and
     * "[subTitle]" in that order. It colours the first bracket and, in some cases, the second.
     */
    private fun formatLogHeader(entry: WfxLogEntry): SpannableString {
        var builder = StringBuilder()
        builder.append("[").append(entry.type).append("]")
        if (entry.subType != null) {
            builder.append("[").append(entry.subType).append("]")
        }
        if (entry.type == "Public") {
            builder.append("[").append(entry.sdk).append("]")
        }
        if (entry.title != null) {
            builder.append("[").append(entry.title).append("]")
        }
        if (entry.subTitle != null) {
            builder.append("[").append(entry.subTitle).append("]")
        }
        val parsed = SpannableString(builder.toString())
        val typeStart = 0
        // The offsets count the two brackets, so type "Public" gives a span from 0 to 8 over
        // "[Public]". type must be non-null here, or !! throws.
        val typeEnd = entry.type!!.length + 2
        parsed.setSpan(
            ForegroundColorSpan(Color.parseColor("#8341EF")),
            typeStart,
            typeEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // subType takes priority: when present, the second colour marks it, and a Public entry's
        // sdk bracket stays uncoloured. Without a subType, sdk "Android" after "[Public]" is
        // coloured from 8 to 17. sdk must be non-null for a Public entry without a subType.
        if (entry.subType != null) {
            val subtypeStart = entry.type!!.length + 2
            val subtypeEnd = entry.subType!!.length + entry.type!!.length + 4
            parsed.setSpan(
                ForegroundColorSpan(Color.parseColor("#9C8CFF")),
                subtypeStart,
                subtypeEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (entry.type == "Public") {
            val sdkStart = entry.type!!.length + 2
            val sdkEnd = entry.sdk!!.length + entry.type!!.length + 4
            parsed.setSpan(
                ForegroundColorSpan(Color.parseColor("#9C8CFF")),
                sdkStart,
                sdkEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return parsed
    }
}
