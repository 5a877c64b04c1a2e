package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A SharedPreferences file of String values; SecurePreferences hashes the key names on top of it.
 */
public class PreferenceStore {
    public final SharedPreferences prefs;

    /** {@code keys} names the entries that the subclass keeps in this file; the base does not read it. */
    public PreferenceStore(Context context, String fileName, String[] keys) {
        this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void store(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
