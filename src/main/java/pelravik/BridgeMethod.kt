/*
 * Describes each request the SDK can send over the bridge as a method name plus a list of
 * constraints, which toJson flattens into one JSON object. buildConstraints supplies the shared
 * constraints: app id, flow id and merchant id from the static ObjectFactory lookup, the default
 * SDK version, and the host app's version from the package manager. One-click payment adds a
 * sub-entity and an amount on top of these. isOneClickSupported interprets a reply by testing a
 * single bit of its "response" field.
 */
package pelravik

import lorrelio.ObjectFactory
import logging.Logger
import org.json.JSONObject
import vallatix.ContextHolder

sealed class BridgeMethod(val methodName: String) {

    abstract fun getConstraints(): List<BridgeConstraint>

    /**
     * With no constraints toJson yields "{}". BridgeServiceConnection returns early for this
     * method name and sends nothing.
     */
    object EstablishBridgeMethod : BridgeMethod("establishBridge") {
        override fun getConstraints(): List<BridgeConstraint> {
            return emptyList()
        }
    }

    class UserMappingMethod(private val objectFactory: ObjectFactory) :
        BridgeMethod("getUserMappingId") {
        override fun getConstraints(): List<BridgeConstraint> {
            return buildConstraints(objectFactory)
        }
    }

    class OneClickPaymentMethod(
        private val objectFactory: ObjectFactory,
        private val subEntityId: String,
        private val requiredAmountInPaise: Long
    ) : BridgeMethod("oneClickPayment") {
        /**
         * buildConstraints returns a fresh mutable list on every call, so these additions never
         * leak into other requests.
         */
        override fun getConstraints(): List<BridgeConstraint> {
            val constraints = buildConstraints(objectFactory)
            constraints.add(BridgeConstraint.SubEntityIdConstraint(subEntityId))
            constraints.add(BridgeConstraint.RequiredAmountConstraint(requiredAmountInPaise))
            return constraints
        }

        companion object {
            /**
             * Returns true only when the "response" field, read as an integer, has the 4 bit set.
             * For example, "5" (binary 101) gives true and "3" gives false. A missing field
             * defaults to "0" and gives false. Null or malformed JSON, or a non-numeric value,
             * throws, is logged and gives false.
             */
            fun isOneClickSupported(appResponse: String?): Boolean {
                try {
                    val jsonObject = JSONObject(appResponse ?: "")
                    val response = jsonObject.optString("response", "0")
                    return ((response.toInt() and 4) == 4)
                } catch (e: Exception) {
                    Logger.logInfo(
                        "OneClickPaymentCheckAppCommMethod",
                        "not able to read app response",
                        e
                    )
                    return false
                }
            }
        }
    }

    /**
     * Constraints are put in list order, so a repeated name would overwrite the earlier value.
     */
    fun toJson(): String {
        val jsonObject = JSONObject()
        getConstraints().forEach {
            jsonObject.put(it.name, it.value)
        }
        return jsonObject.toString()
    }

    companion object {
        /**
         * Absent string entries become empty strings, so every key is always present. The
         * objectFactory parameter is used only for the ContextHolder lookup; the other values come
         * from the static ObjectFactory.get.
         */
        fun buildConstraints(objectFactory: ObjectFactory): MutableList<BridgeConstraint> {
            return mutableListOf(
                BridgeConstraint.MerchantAppIdConstraint((ObjectFactory.get("com.valdano.android.sdk.AppId") as String?) ?: ""),
                BridgeConstraint.SdkFlowIdConstraint((ObjectFactory.get("flowId") as String?) ?: ""),
                BridgeConstraint.SdkVersionConstraint(),
                BridgeConstraint.MerchantAppVersionConstraint(
                    objectFactory.get(ContextHolder::class.java).let { contextHolder ->
                        try {
                            // Reports the host app's own version; any lookup failure yields
                            // "unknown", and a missing version name an empty string.
                            contextHolder.getSafeContext().packageManager.getPackageInfo(
                                contextHolder.getSafeContext().packageName,
                                0
                            ).versionName
                        } catch (e: Exception) {
                            "unknown"
                        }
                    } ?: ""
                ),
                BridgeConstraint.MerchantIdConstraint(
                    (ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String?) ?: ""
                )
            )
        }
    }
}
