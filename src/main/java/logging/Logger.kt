/*
 * Wraps Android logging: logInfo writes to Log.i with a "_PPE"-suffixed tag only while settings is
 * enabled, and logMessage forwards to settings.error.
 */
package logging

import android.util.Log

object Logger {

    /**
     * Starts disabled, so logInfo prints nothing until settings is replaced.
     */
    @JvmField
    var settings = log.Logger(enabled = false)

    @JvmStatic
    @JvmOverloads
    fun logInfo(
        tag: String, message: String, throwable: Exception? = null
    ) {
        if (settings.enabled) {
            if (throwable != null)
                Log.i(tag + "_PPE", message, throwable)
            else
                Log.i(tag + "_PPE", message)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logMessage(tag: String, message: String, throwable: Exception? = null) {
        this.settings.error(tag, message)
    }

    @JvmStatic
    fun logObjectFactory(s: String) {
        logInfo("ObjectFactory", s, null)
    }
}
