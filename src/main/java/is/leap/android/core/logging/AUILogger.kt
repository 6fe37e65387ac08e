/*
 * Builds log entries for user-facing guidance events and hands them to LogDispatcher. Each public
 * method first returns early when the dispatcher reports it is disabled, or when a required
 * argument is null or empty. It then fills a WfxLogEntryBuilder with the cached session id, a
 * category and a source tag, and dispatches the entry with the application taken from
 * LeapCoreInternal. Only logFileStatus goes through the private helpers, which turn a map of file
 * paths to download codes into one line per file, each tagged PASS or FAIL.
 */
package `is`.leap.android.core.logging

import android.app.Application
import `is`.leap.android.core.LeapCoreInternal
import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.data.model.Instruction
import `is`.leap.android.core.data.model.LeapFlowDiscovery
import `is`.leap.android.logging.model.WfxLogEntry
import `is`.leap.android.logging.model.WfxLogEntryBuilder
import java.io.File

object AUILogger {

    /**
     * Returns the last non-empty path segment, so a trailing slash is ignored; for example
     * "a/b/c.png/" splits into ["a","b","c.png",""], lastNonEmptyIndex is 2, three segments are
     * kept and "c.png" is returned.
     */
    private fun extractFileName(fileName: String): String {
        val segments = fileName.split("/".toRegex())
        val lastNonEmptyIndex = segments.indexOfLast { segment -> segment.isNotEmpty() }
        // trailing empty segments are dropped before taking the last one
        val trimmed = segments.take(lastNonEmptyIndex + 1).toTypedArray()
        return trimmed[trimmed.size - 1]
    }

    /**
     * A file counts as passed when its code equals 2, or when a file exists at the full path even
     * with any other code; the check uses the path as given, relative to the process working
     * directory if it is not absolute.
     */
    private fun getFileStatus(downloadStatus: Int, fileName: String): String {
        return if (downloadStatus == 2 ||  File(fileName).exists()) {
            "[PASS]"
        } else {
            "[FAIL]"
        }
    }

    /**
     * Yields null for a null or empty map, which makes logFileStatus skip logging; otherwise each
     * kept entry adds a line such as "c.png [PASS]". If every entry is skipped, the result is an
     * empty string rather than null, so an entry is still dispatched.
     */
    private fun getStatusMsg(fileDownloadSet: Map<String, Int>?): String? {
        fileDownloadSet?.also { map ->
            if (map.isNotEmpty()) {
                val stringBuilder = StringBuilder()
                map.forEach { entry ->
                    val fileName = entry.key
                    val fileNameExtracted = extractFileName(fileName)
                    // Entries whose last segment starts with a dot are left out of the message;
                    // for example "cache/.tmp" yields ".tmp" and is skipped.
                    if (isInValidFile(fileNameExtracted)) return@forEach
                    val downloadStatus = entry.value
                    // The full key, not the shortened name, is passed so that the existence check
                    // looks at the real location.
                    val fileStatus = getFileStatus(downloadStatus, fileName)
                    stringBuilder.append(fileNameExtracted).append(" ").append(fileStatus).append("\n")
                }
                return stringBuilder.toString()
            }
        }
        return null
    }

    /**
     * Judges only the shortened name, so a dot in a directory part such as "a/.dir/b.png" does not
     * exclude the file.
     */
    private fun isInValidFile(fileName: String): Boolean {
        return fileName.startsWith(".")
    }

    /**
     * Logs an automatic start of a discovery, using its name as the subtype.
     */
    @JvmStatic
    fun logAutoStart(flowDiscovery: LeapFlowDiscovery?) {
        if (LogDispatcher.INSTANCE.isDisabled() || flowDiscovery == null) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setSubType(flowDiscovery.name)
            .setTitle("AutoStart")
            .setMessage("Opt-in")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * The link text is embedded unchanged in the message.
     */
    @JvmStatic
    fun logDeepLink(deepLink: String?) {
        if (LogDispatcher.INSTANCE.isDisabled() || deepLink.isNullOrEmpty()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setMessage("Deep Link initiated: $deepLink")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Logs a dismissal with no subtype or title, so entries of this kind are told apart only by
     * message text.
     */
    @JvmStatic
    fun logDismissed() {
        if (LogDispatcher.INSTANCE.isDisabled()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setMessage("Content Dismissed")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logEndFlow() {
        if (LogDispatcher.INSTANCE.isDisabled()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setMessage("End Flow Clicked")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logExternalLink(externalLink: String?) {
        if (LogDispatcher.INSTANCE.isDisabled() || externalLink.isNullOrEmpty()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setMessage("External Link initiated: $externalLink")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Uses the "Network" category; nothing is logged when the dispatcher is disabled, the
     * instruction is null, or the map is null or empty.
     */
    @JvmStatic
    fun logFileStatus(instruction: Instruction?, fileDownloadSet: Map<String, Int>?) {
        if (LogDispatcher.INSTANCE.isDisabled() || instruction == null) return
        val statusMsg = getStatusMsg(fileDownloadSet) ?: return
        val wfxLogEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Network",
            "DAP"
        ).setSubType(instruction.projectName)
            .setTitle(instruction.stepName ?: "start")
            .setMessage(statusMsg)
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), wfxLogEntry)
    }

    /**
     * Unlike logOptIn, the title marks a sub-flow choice and the message carries the chosen flow's
     * title.
     */
    @JvmStatic
    fun logFlowMenuOptIn(flowDiscovery: LeapFlowDiscovery?, flowTitle: String) {
        if (LogDispatcher.INSTANCE.isDisabled() || flowDiscovery == null) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setSubType(flowDiscovery.name)
            .setTitle("Sub-flow Opt-in")
            .setMessage("Selected flow $flowTitle")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logLangChanged(language: String?) {
        if (LogDispatcher.INSTANCE.isDisabled() || language.isNullOrEmpty()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setMessage("Language Changed to $language")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * logOptIn and logOptOut differ only in their message, so readers of the log must compare it
     * to tell them apart.
     */
    @JvmStatic
    fun logOptIn(flowDiscovery: LeapFlowDiscovery?) {
        if (LogDispatcher.INSTANCE.isDisabled() || flowDiscovery == null) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setSubType(flowDiscovery.name)
            .setTitle("start")
            .setMessage("Opt-in")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logOptOut(flowDiscovery: LeapFlowDiscovery?) {
        if (LogDispatcher.INSTANCE.isDisabled() || flowDiscovery == null) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setSubType(flowDiscovery.name)
            .setTitle("start")
            .setMessage("Opt-out")
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * The only method tagged "Public" and "CORE" instead of "DAP"; flowId may be null and is set
     * as the subtype without a check.
     */
    @JvmStatic
    fun logPublicMethod(message: String, flowId: String?) {
        if (LogDispatcher.INSTANCE.isDisabled()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Public",
            "CORE"
        )
            .setMessage(message)
            .setSubType(flowId)
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * The type becomes the subtype and flowId the message; neither is checked, so a null flowId is
     * passed through to the builder.
     */
    @JvmStatic
    fun logShowingDAP(type: String, flowId: String?) {
        if (LogDispatcher.INSTANCE.isDisabled()) return
        val logEntry = WfxLogEntryBuilder(
            LeapCoreCache.leapSessionId,
            "Output",
            "DAP"
        )
            .setSubType(type)
            .setTitle("Showing DAP")
            .setMessage(flowId)
            .build()
        LogDispatcher.INSTANCE.dispatchLog(LeapCoreInternal.getApp(), logEntry)
    }
}
