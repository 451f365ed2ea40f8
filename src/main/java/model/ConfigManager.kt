package model

import android.content.SharedPreferences
import storage.Prefs
import java.util.function.Supplier

// Reads the SDK's settings, e.g. payment_options_api_timeout and payment_options_is_enabled.
class ConfigManager {
    /**
     * A Supplier, so the preferences are fetched again on each get() and need the context only
     * then.
     */
    val preferences = Supplier<SharedPreferences> { Prefs().preferences() }
}
