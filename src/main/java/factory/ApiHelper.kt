package factory

import lorrelio.ObjectFactory
import model.ConfigManager

/**
 * The settings are read from SharedPreferences on each call, so a changed setting applies at the
 * next check.
 */
object ApiHelper {
    // The SDK setting "is_ocp_enabled", off unless set.
    @JvmStatic
    fun isOcpEnabled(objectFactory: ObjectFactory): Boolean =
        objectFactory.get(ConfigManager::class.java).preferences.get().getBoolean("is_ocp_enabled", false)
}
