/*
 * Sets up the SDK's shared state for one merchant and environment, then reports that setup as an
 * INIT API event. initialize installs a new ObjectFactory in ServiceLocator and clears the object
 * cache. It then stores the merchant id, environment and app id, and sendManifestInfo reads those
 * keys back to build the event.
 */
package app.sdk.init

import android.content.Context
import pelravik.BridgeMethod
import lorrelio.LocalEventLimitCheck
import lorrelio.ObjectFactory
import core.ServiceLocator
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import vallatix.SdkApiEvents
import vallatix.SdkEventType
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger

object SdkInitializer {

    @JvmStatic
    fun initialize(
        context: Context,
        merchantId: String,
        phonePeEnvironment: PhonePeEnvironment
    ) {
        val objectFactory: ObjectFactory
        try {
            // The logger settings are assigned first so that the logInfo calls below have a
            // configured logger.
            Logger.settings = log.Logger(true)

            Logger.logInfo("InitHandler","initializing SDK with mid = $merchantId, env = $phonePeEnvironment", null)
            objectFactory = ObjectFactory(context)
            ServiceLocator.setObjectFactory(objectFactory)
            // The cache is cleared before the puts, so values from an earlier initialisation
            // cannot leak into this one.
            ObjectFactory.objectCache.objects.clear()
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            // AppId is stored as null, so sendManifestInfo reports it as an empty string.
            ObjectFactory.put("com.valdano.android.sdk.AppId", null)
            Logger.logInfo("InitHandler", "SDK initialized, flow id = ${ObjectFactory.get("flowId") as String? ?: ""}", null)

            // This must come after the puts above, because it reads the values they stored.
            sendManifestInfo(objectFactory)

            // The limit check runs on the IO dispatcher and is not awaited, so initialize returns
            // without waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                LocalEventLimitCheck.check()
            }

            ServiceLocator.setup(objectFactory, BridgeMethod.EstablishBridgeMethod) { _: String -> }

            Logger.logInfo("InitHandler", "not syncing events in init", null)
        } catch (e: PhonePeInitException) {
            Logger.logMessage("InitHandler", "unable to init sdk : ${e.message}")
        }
    }


    private fun sendManifestInfo(objectFactory: ObjectFactory) {
        val manifestMid =
            ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""
        val manifestAppId =
            ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""

        // This cast relies on initialize having already stored "merchantSdkEnv".
        val sdkEnv =
            (ObjectFactory.get<Any>("merchantSdkEnv") as PhonePeEnvironment).name
        val map = mapOf(
            "manifestMerchantId" to manifestMid, "manifestAppId" to manifestAppId, "sdkEnvKey" to sdkEnv
        )

        SdkApiEvents.sendApiEvent(SdkEventType.INIT, map)
    }
}
