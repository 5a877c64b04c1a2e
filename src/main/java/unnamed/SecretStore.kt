package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Cache of the suspicious-app scan, in SharedPreferences: the primary part holds the last update
 * time of every package found clean, the secondary part the packages to skip. Both are cleared
 * when the suspicious-app list changes.
 */
object SecretStore {
    private lateinit var primary: SharedPreferences
    private lateinit var secondary: SharedPreferences

    fun init(context: Context) {
        primary = context.getSharedPreferences(SecretStore::class.java.name + ".primary", Context.MODE_PRIVATE)
        secondary = context.getSharedPreferences(SecretStore::class.java.name + ".secondary", Context.MODE_PRIVATE)
    }

    fun clearPrimary() {
        primary.edit().clear().apply()
    }

    fun clearSecondary() {
        secondary.edit().clear().apply()
    }

    fun isSkipped(key: String): Boolean = secondary.contains(key)

    fun hasCleanUpdateTime(key: String, value: Long): Boolean = primary.contains(key) && primary.getLong(key, 0L) == value

    fun putCleanUpdateTime(key: String, value: Long) {
        primary.edit().putLong(key, value).apply()
    }
}
