/*
 * Static helpers that find the wallet app for the session's environment and query the package
 * manager. getPhonePePackageName reads merchantSdkEnv from the shared cache, not from the factory
 * passed in, and falls back to RELEASE. ServiceLocator.setup aims its bridge intent with it. With
 * a null context isAppInstalled gives false and queryIntentActivities gives null.
 */
package common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import lorrelio.ObjectFactory

object Utils {
    // The wallet app's package for the current environment.
    @JvmStatic
    fun getPhonePePackageName(objectFactory: ObjectFactory): String =
        when (ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE) {
            PhonePeEnvironment.RELEASE -> "com.valdano.wallet"
            PhonePeEnvironment.STAGE -> "com.valdano.wallet.stage"
            PhonePeEnvironment.SANDBOX, PhonePeEnvironment.STAGE_SIMULATOR -> "com.valdano.wallet.simulator"
        }

    @JvmStatic
    fun isAppInstalled(context: Context?, packageName: String): Boolean = try {
        // For a missing package getPackageInfo throws, and the catch turns that into false.
        context?.packageManager?.getPackageInfo(packageName, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        objectFactory.context?.packageManager?.queryIntentActivities(intent, 0)
}
