/*
 * Context model filled when it is created. It takes the process-wide session id, plus the merchant
 * id and environment name from the shared cache. A value not yet stored leaves its key out,
 * because JSONObject.put with null removes the key.
 */
package models

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import json.BaseJsonObject
import lorrelio.ObjectFactory

// The SDK context sent with every request.
class SdkContext : BaseJsonObject() {
    override fun init(objectFactory: ObjectFactory, arguments: ObjectFactory.Config?) {
        super.init(objectFactory, arguments)
        put("sdkVersion", "4.0.1-2237242-SNAPSHOT")
        put("sessionId", ObjectFactory.sessionId)
        put("merchantId", ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String?)
        put("environment", (ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment?)?.name)
    }
}
