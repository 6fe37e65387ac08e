/*
 * Holds seven string fields read from a JSONObject. getQRMetaData builds the object and returns
 * null when the JSONObject is null.
 */
package `is`.leap.android.creator.model

import org.json.JSONException
import org.json.JSONObject

internal data class QRMetaData(
    val platformType: String, val type: String, val id: String,
    val owner: String, val projectName: String, val apiKey: String, val webUrl: String
) {
    companion object {
        @Throws(JSONException::class)
        fun JSONObject?.getQRMetaData(): QRMetaData? {
            if (this == null) return null

            val id = optString("id")
            // owner and platformType are required, because getString throws JSONException when
            // either is missing. The optString fields fall back to an empty string.
            val owner = getString("owner")
            val type = optString("type")
            val platformType = getString("platformType")
            val projectName = optString("projectName")
            val apiKey = optString("apiKey")
            val webUrl = optString("webUrl")
            return QRMetaData(platformType, type, id, owner, projectName, apiKey, webUrl)
        }
    }
}
