/*
 * Wraps the app's private preferences file as a singleton: init builds it, getInstance returns it,
 * and get reads one key with a typed cast. getInstance returns null until init has run.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in the same preferences file the screens use.
 */
public class PreferenceStore {

    private static PreferenceStore instance;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    /**
     * Called once by the Application before any screen reads a setting.
     */
    public static synchronized void init(Context context) {
        // Uses the application context, so the store does not keep the caller alive; a later init
        // replaces the instance.
        instance = new PreferenceStore(context.getApplicationContext());
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * A missing key gives the type's default: false for Boolean, null otherwise.
     */
    public <T> T get(String key, Class<T> type) {
        Object value = prefs.getAll().get(key);
        if (value == null && type == Boolean.class) {
            value = false;
        }
        // type.cast throws ClassCastException when the stored value has a different type, for
        // example an Integer read as String.
        return type.cast(value);
    }
}
