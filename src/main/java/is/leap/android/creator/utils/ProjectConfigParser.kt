/*
 * Turns project configuration JSON into ProjectInfo models and supplies small display-formatting
 * helpers. parseDataList pulls the raw entry strings out of a wrapper object, and when the
 * wrapper's isCompressed flag is set it Base64-decodes and gunzips each entry. parseProjectConfigs
 * turns config strings into ProjectInfo objects, taking flow settings only from the first element
 * of discoveryList or, failing that, assists. Whether discoveryList is present decides the assist
 * flag, and that flag selects the termination-frequency key and whether start-screen props are
 * built. Connected project ids gathered here go into StartScreenProps, and areAllProjectsEnabled
 * can check such ids against a boolean map.
 */
package `is`.leap.android.creator.utils

import android.util.Base64

import `is`.leap.android.creator.model.data.UserProperty
import `is`.leap.android.creator.model.data.UserPropertyLabels
import `is`.leap.android.creator.model.project.info.ProjectData
import `is`.leap.android.creator.model.project.info.ProjectInfo
import `is`.leap.android.creator.model.project.info.ProjectParameters
import `is`.leap.android.creator.model.project.info.StartScreenProps
import `is`.leap.android.creator.model.project.info.TerminationFrequency
import `is`.leap.android.creator.model.project.info.TriggerEvent
import `is`.leap.android.creator.model.project.info.TriggerFrequency

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ProjectConfigParser {

    @JvmStatic
    fun parseProjectConfigs(arrayListOfConfig: ArrayList<String>): ArrayList<ProjectInfo> {
        // Configs are parsed in input order, and one malformed string throws a JSONException that
        // aborts the whole list.
        return arrayListOfConfig.map { parseProjectConfig(it) }.toCollection(ArrayList())
    }

    private fun parseProjectConfig(configStr: String): ProjectInfo {
        val configJson = JSONObject(configStr)

        // Any config without a discoveryList array counts as an assist, including one that has no
        // assists array either, in which case flowsJsonArray is null.
        val isAssist = configJson.optJSONArray("discoveryList") == null
        val flowsJsonArray =
            configJson.optJSONArray("discoveryList") ?: configJson.optJSONArray("assists")

        val projectParameters = parseProjectParameters(configJson)
        val projectIdSet = parseConnectedProjectIds(configJson)

        var projectData: ProjectData? = null
        // Only the first flow is read, and an absent or empty array leaves projectData null;
        // optInt gives a flowId of 0 when the flow has no id.
        val flowDataJsonObject = flowsJsonArray?.optJSONObject(0)
        val flowId = flowDataJsonObject?.optInt("id")
        if (flowDataJsonObject != null) {
            // flow settings
            val trigger = parseTrigger(flowDataJsonObject)
            val triggerFrequency = parseTriggerFrequency(flowDataJsonObject)
            // A non-empty localeCodes array wins, so ["en","fr"] becomes "en, fr"; otherwise the
            // single localeCode is used, and optString yields an empty string if that is missing
            // too.
            val localeCodesValue = flowDataJsonObject.optJSONArray("localeCodes")?.takeIf {
                it.length() > 0
            }?.let {
                joinLocaleCodes(it)
            } ?: flowDataJsonObject.optString("localeCode")
            val terminationFrequency = parseTerminationFrequency(isAssist, flowDataJsonObject)
            var startScreenProps: StartScreenProps? = null
            // Assist configs never get start-screen props, so their ProjectData carries null
            // there.
            if (!isAssist) {
                startScreenProps =
                    parseFlowSettings(flowId, flowDataJsonObject, configJson, projectIdSet)
            }

            projectData = ProjectData(
                flowId,
                trigger,
                triggerFrequency,
                terminationFrequency,
                startScreenProps,
                localeCodesValue
            )
        }

        return ProjectInfo(
            isAssist, projectParameters, projectData
        )
    }

    fun parseTrigger(projectDataJsonObject: JSONObject): TriggerEvent? {
        // With no trigger object the result is null; missing type or delay fields fall back to an
        // empty string and 0.
        val trigger = projectDataJsonObject.optJSONObject("trigger") ?: return null
        return TriggerEvent(
            trigger.optString("type"),
            trigger.optLong("delay")
        )
    }

    fun parseTriggerFrequency(projectDataJsonObject: JSONObject): TriggerFrequency? {
        val trigger = projectDataJsonObject.optJSONObject("triggerFrequency") ?: return null
        return TriggerFrequency(
            trigger.optString("type")
        )
    }

    private fun parseProjectParameters(configJson: JSONObject): ProjectParameters {
        // getJSONObject throws when projectParameters is absent, so that key is required for every
        // config.
        val parmObject = configJson.getJSONObject("projectParameters")

        // parse values and fallback to NA if null
        val absentString = "null"
        // An explicit JSON null comes back from optString as the text "null" and is replaced by
        // "NA", but a missing priority stays an empty string; the other fields get no such
        // replacement.
        val projectParameterPriority = parmObject.optString("priority")
            .let { if (it == absentString) "NA" else it }.toString()
        val projectParameterDeploymentType =
            parmObject.optString("deploymentType")
        val projectParameterDeploymentVersion =
            parmObject.optString("deploymentVersion")
        val projectParameterDeploymentId =
            parmObject.optString("deploymentId")
        val projectParameterProjectType =
            parmObject.optString("projectType")
        val projectParameterDeploymentName =
            parmObject.optString("deploymentName")
        val projectParameterProjectName =
            parmObject.optString("projectName")
        val projectParameterProjectId =
            parmObject.optString("projectId")
        val projectParameterConfigId =
            parmObject.optString("configId")


        // create object instance
        return ProjectParameters(
            projectParameterDeploymentType,
            projectParameterDeploymentVersion,
            projectParameterDeploymentId,
            projectParameterProjectType,
            projectParameterDeploymentName,
            projectParameterProjectName,
            projectParameterProjectId,
            projectParameterConfigId,
            projectParameterPriority,
        )
    }

    fun joinLocaleCodes(jsonArray: JSONArray): String {
        // Elements are joined in array order with a comma and a space, and an empty array gives an
        // empty string.
        return (0 until jsonArray.length()).map { jsonArray.getString(it) }.joinToString(", ")
    }

    fun parseConnectedProjectIds(configJson: JSONObject): Set<String> {
        val connectedProjects = configJson.optJSONArray("connectedProjects")
        val projectIdSet = mutableSetOf<String>()
        if (connectedProjects != null && connectedProjects.length() > 0) {
            for (i in 0 until connectedProjects.length()) {
                val connectedProjectJsonObj = connectedProjects.optJSONObject(i)
                val projectId = connectedProjectJsonObj.optString("projectId")
                // Entries without a projectId are skipped, and a repeated id is stored once
                // because the result is a set.
                if (projectId.isNotEmpty()) {
                    projectIdSet.add(projectId)
                }
            }
        }
        return projectIdSet
    }

    private fun parseFlowSettings(
        flowId: Int?,
        flowDataJsonObject: JSONObject,
        configJson: JSONObject,
        projectIdSet: Set<String>
    ): StartScreenProps {
        // parse values and fallback to false if null
        val iconSetting = configJson.optJSONObject("iconSetting")
        // Icon settings are keyed by the flow id as text, so flow 42 looks up "42".
        val notificationDotSetting = iconSetting?.optJSONObject((flowId?.toString()))
        var startScreenEnableFloatingIcon = false
        var startScreenAllowDismissal = false
        // Dismissal and the floating icon both stay false unless this flow has an icon-setting
        // entry, and even then enableIcon is read from the flow object, not the setting.
        if (notificationDotSetting != null) {
            startScreenAllowDismissal = notificationDotSetting.optBoolean("dismissible")
            // flow -> enableIcon
            startScreenEnableFloatingIcon = flowDataJsonObject.optBoolean("enableIcon")
        }
        // Auto start is read regardless of any icon setting.
        val startScreenAutoStart = flowDataJsonObject.optBoolean("autoStart", false)

        // create object instance
        return StartScreenProps(
            startScreenAutoStart,
            startScreenEnableFloatingIcon,
            startScreenAllowDismissal,
            projectIdSet
        )
    }

    @JvmStatic
    fun parseDataList(config: String): ArrayList<String> {
        val root = JSONObject(config)
        val dataArray = root.optJSONArray("data")
        // A missing flag reads as false, so entries are returned as-is by default.
        val isCompressed = root.optBoolean("isCompressed")

        val out = ArrayList<String>()
        // Without a data array the result is empty, whatever the compression flag says.
        if (dataArray == null) return out

        for (i in 0 until dataArray.length()) {
            // optString converts non-string elements to their text form.
            out.add(dataArray.optString(i))
        }

        if (!isCompressed) {
            return out
        }

        // decode + decompress each string entry -> plain JSON string
        return decodeAndDecompressAll(out)
    }

    private fun parseTerminationFrequency(isAssist: Boolean, obj: JSONObject): TerminationFrequency? {
        // Assists and discovery flows store the same structure under different keys.
        val key = if (isAssist) "terminationFrequency" else "flowTerminationFrequency"
        val termFrequency = obj.optJSONObject(key) ?: return null
        return TerminationFrequency(
            termFrequency.optInt("perSession", -1),
            termFrequency.optInt("perApp", -1),
            termFrequency.optBoolean("untilAllFlowsAreCompleted"),
            termFrequency.optInt("nSession", -1),
            termFrequency.optInt("nDismissedByUser", -1)
        )
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun parseBooleanMap(json: JSONObject?): Map<String, Boolean> {
        val result = HashMap<String, Boolean>()
        if (json == null) return result
        for (key in json.keys()) {
            // A value that cannot be read as a boolean throws here, and the partly filled map is
            // discarded.
            result[key] = json.getBoolean(key)
        }
        return result
    }

    @JvmStatic
    fun areAllProjectsEnabled(
        projectIdSet: Set<String>,
        map: Map<String, Boolean>
    ): Boolean {
        // An empty id set or an empty map yields false, so having no connected projects never
        // counts as all enabled.
        if (projectIdSet.isEmpty() || map.isEmpty()) return false
        for (id in projectIdSet) {
            // An id missing from the map counts the same as one mapped to false.
            val enabled = map[id] ?: return false
            if (!enabled) return false
        }
        return true
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun parseKeyValueEntries(jsonObject: JSONObject): List<UserProperty> {
        val properties = mutableListOf<UserProperty>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val propName = keys.next()!!
            val propValueAny = jsonObject.opt(propName) ?: continue
            // The type is the runtime class name of the JSON value, such as Integer, String,
            // Boolean or JSONObject, and the value is its toString text.
            val propType = propValueAny::class.java.simpleName
            val propValue = propValueAny.toString()

            properties.add(UserProperty(propName, propType, propValue, UserPropertyLabels.labelFor(propName)))
        }
        return properties
    }

    @JvmStatic
    fun formatDuration(ms: Long): String {
        // Integer division truncates each unit; for 90061000 ms this gives 90061 s, 1501 min, 25 h
        // and 1 day, so the result is "1d 1h 1m 1s".
        val totalSeconds = ms / 1000
        val totalMinutes = totalSeconds / 60
        val totalHours = totalMinutes / 60
        val days = totalHours / 24

        val hours = totalHours % 24
        val minutes = totalMinutes % 60
        val seconds = totalSeconds % 60

        val sb = StringBuilder()

        if (days > 0) sb.append("${days}d ")
        if (hours > 0 || days > 0) sb.append("${hours}h ")
        // Lower units are printed as soon as a higher unit is printed, so 3600000 ms gives "1h 0m
        // 0s", while 65000 ms gives "1m 5s".
        if (minutes > 0 || totalHours > 0 || days > 0) sb.append("${minutes}m ")
        sb.append("${seconds}s")

        return sb.toString()
    }

    private fun decodeAndDecompressAll(list: ArrayList<String>): ArrayList<String> {
        val output = ArrayList<String>()
        for (value in list) {
            val gzip = base64Decode(value)
            val text = gunzip(gzip)
            // Entries that fail decoding are dropped, so the output can be shorter than the input,
            // with the survivors keeping their order.
            if (text != null) output.add(text)
        }
        return output
    }

    private fun base64Decode(s: String): ByteArray? {
        // An empty entry yields null, which gunzip passes through, so that entry is dropped.
        if (s.isEmpty()) return null
        return Base64.decode(s, Base64.DEFAULT)
    }

    private fun gunzip(bytes: ByteArray?): String? {
        if (bytes == null) return null
        // unreadable or malformed data yields null instead of an exception
        return try {
            // Both streams are closed by use, and the whole decompressed content is read as UTF-8
            // text.
            GZIPInputStream(ByteArrayInputStream(bytes)).use { gis ->
                InputStreamReader(gis, StandardCharsets.UTF_8).use { it.readText() }
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun toYesNo(value: Boolean): String {
        return if (value) "Yes" else "No"
    }

    fun toEnabledText(value: Boolean?): String {
        // A null value reads as "NA", separate from the disabled case.
        return when (value) {
            true -> "Enabled"
            false -> "Disabled"
            null -> "NA"
        }
    }
}
