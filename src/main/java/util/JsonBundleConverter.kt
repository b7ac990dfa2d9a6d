/*
 * Copies the top-level entries of a JSON object into an Android Bundle, keeping each value's Java
 * type.
 */
package util

import android.os.Bundle
import org.json.JSONObject

object JsonBundleConverter {
    /**
     * JSON to Bundle: strings, booleans and numbers keep their type
     */
    @JvmStatic
    fun toBundle(jsonObject: JSONObject): Bundle {
        val bundle = Bundle()
        for (key in jsonObject.keys()) {
            // Other value types, such as nested objects, arrays and JSONObject.NULL, match no
            // branch and are skipped, so their keys are missing from the Bundle.
            when (val value = jsonObject.get(key)) {
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
            }
        }
        return bundle
    }
}
