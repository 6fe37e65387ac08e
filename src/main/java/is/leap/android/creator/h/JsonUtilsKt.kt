/*
 * Extension helpers turn strings and maps into JSONObject, turn a JSONObject back into a string,
 * and turn a JSONObject with integer keys and boolean values into a SparseBooleanArray. The string
 * and Safe variants catch JSONException and return null or an empty array.
 */
@file:JvmName("JsonUtilsKt")

package `is`.leap.android.creator.h

import android.util.SparseBooleanArray

import org.json.JSONException
import org.json.JSONObject

internal fun String?.toJsonObject(): JSONObject? = try {
    if (isNullOrEmpty()) null else JSONObject(this)
} catch (e: JSONException) {
    null
}

internal fun JSONObject?.toJsonString(): String? = if (this == null || this.length() == 0) null else toString()

internal fun JSONObject.toSparseBooleanArraySafe(): SparseBooleanArray = try {
    toSparseBooleanArray()
} catch (e: JSONException) {
    SparseBooleanArray()
}

@Throws(JSONException::class)
internal fun Map<String, Any>?.toJsonObject(): JSONObject? {
    if (this.isNullOrEmpty()) return null

    val json = JSONObject()
    entries.forEach {
        json.putOpt(it.key, it.value)
    }
    return json
}

@Throws(JSONException::class)
internal fun JSONObject?.toSparseBooleanArray(): SparseBooleanArray {
    val sba = SparseBooleanArray()
    this?.let {
        it.keys().forEach { key ->
            val b = it.getBoolean(key)
            // Each key must be a decimal integer, so {"3":true} sets 3 to true. A non-numeric key
            // throws NumberFormatException, which the Safe variant does not catch.
            sba.put(Integer.parseInt(key), b)
        }
    }
    return sba
}
