package zone.press.timer

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing name gives a new empty array that is not stored back.
 */
internal fun JSONObject.array(name: String) = optJSONArray(name) ?: JSONArray()

internal fun JSONObject.obj(name: String) = optJSONObject(name) ?: JSONObject()

/**
 * An absent key and a JSON null both give Kotlin null.
 */
internal fun JSONObject.nullable(name: String): String? =
    if (!has(name) || isNull(name)) null else getString(name)

/**
 * This throws if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
