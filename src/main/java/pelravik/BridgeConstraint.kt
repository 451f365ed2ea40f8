/*
 * Defines the named key/value pairs that a bridge request carries. Each subclass fixes its key
 * name and wraps one value. BridgeMethod.toJson writes each pair into a flat JSON object as name
 * to value.
 */
package pelravik

/**
 * name becomes the JSON key and value the JSON value. Each subclass overrides value to return its
 * own constructor argument, which is the same object already passed to the base.
 */
sealed class BridgeConstraint(val name: String, open val value: Any) {

    class MerchantAppIdConstraint(private val constraintValue: String) : BridgeConstraint(
        "merchantAppId", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }

    class SdkFlowIdConstraint(private val constraintValue: String) : BridgeConstraint(
        "sdkFlowId", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }

    /**
     * buildConstraints calls this with no argument, so the default string is what requests
     * actually send.
     */
    class SdkVersionConstraint(private val constraintValue: String = "4.0.1-2237242-SNAPSHOT") :
        BridgeConstraint(
            "sdkVersion", constraintValue
        ) {
        override val value: Any
            get() = constraintValue
    }

    class MerchantAppVersionConstraint(private val constraintValue: String) : BridgeConstraint(
        "merchantAppVersion", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }

    class MerchantIdConstraint(private val constraintValue: String) : BridgeConstraint(
        "merchantId", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }

    class SubEntityIdConstraint(private val constraintValue: String) : BridgeConstraint(
        "subEntityId", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }

    /**
     * The amount is a Long, so it stays a JSON number rather than becoming a string.
     */
    class RequiredAmountConstraint(private val constraintValue: Long) : BridgeConstraint(
        "requiredAmountInPaise", constraintValue
    ) {
        override val value: Any
            get() = constraintValue
    }
}
