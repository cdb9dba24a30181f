/*
 * Reads, and never writes, callback handles and a JSON data map from the preferences file named by
 * LocatorService.SHARED_PREFS_NAME.
 */
package locator

import android.content.Context
import android.content.SharedPreferences
import com.ixmenia.backgroundlocator.LocatorService
import org.json.JSONObject

/**
 * Reads what the Dart side stored with the shared_preferences plugin, which prefixes every key.
 */
object PreferencesManager {
    private const val KEY_PREFIX = "flutter."

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(LocatorService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    fun getCallbackHandle(context: Context, key: String): Long? {
        val preferences = preferences(context)
        // contains is checked first so an absent key gives null, not the 0 default.
        return if (preferences.contains(KEY_PREFIX + key)) preferences.getLong(KEY_PREFIX + key, 0) else null
    }

    /** The Dart side stores the map as JSON object text. */
    fun getDataMap(context: Context, key: String): Map<*, *> {
        // An absent key returns an empty map before any parsing; text that is not a JSON object
        // makes JSONObject throw.
        val json = JSONObject(preferences(context).getString(KEY_PREFIX + key, null) ?: return emptyMap<String, Any>())
        return json.keys().asSequence().associateWith { json.get(it) }
    }
}
