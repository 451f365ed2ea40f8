package logging

import android.util.Log
import logcore.LogPrinter

/**
 * All output is gated on settings, which starts with logging disabled.
 */
object Logger {

    @JvmField
    var settings = LogPrinter(enableLogs = false)

    @JvmStatic
    @JvmOverloads
    fun logInfo(
        tag: String, message: String, throwable: Exception? = null
    ) {
        if (settings.isEnabled) {
            if (throwable != null)
                // The "_PPE" suffix is appended to every tag logged here.
                Log.i(tag + "_PPE", message, throwable)
            else
                Log.i(tag + "_PPE", message)
        }
    }

    @JvmStatic
    fun logMessage(tag: String, message: String) {
        this.settings.error(tag, message)
    }

    @JvmStatic
    fun logObjectFactory(s: String) {
        logInfo("ObjectFactory", s, null)
    }
}
