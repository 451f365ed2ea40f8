/*
 * Reads the shared factory context and build fields; getSafeContext throws NullPointerException
 * when no context has been set.
 */
package vallatix

import android.content.Context
import android.os.Build
import lorrelio.ObjectFactory

class ContextHolder {
    fun getSafeContext(): Context = ObjectFactory.context!!

    companion object {
        @JvmStatic
        fun osVersion(): String = Build.VERSION.RELEASE

        @JvmStatic
        fun manufacturer(): String = Build.MANUFACTURER
    }
}
