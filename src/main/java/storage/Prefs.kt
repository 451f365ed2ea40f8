package storage

import android.content.Context
import android.content.SharedPreferences
import lorrelio.ObjectFactory

// The SDK's own SharedPreferences: its settings and the events kept for a later sync.
class Prefs {
    /**
     * Needs the SDK context and throws NullPointerException if none was set.
     */
    fun preferences(): SharedPreferences =
        ObjectFactory.context!!.getSharedPreferences("com.valdano.intent.sdk", Context.MODE_PRIVATE)

    fun putValue(key: String, value: String) {
        // commit writes synchronously, so the value is stored when this returns.
        preferences().edit().putString(key, value).commit()
    }
}
