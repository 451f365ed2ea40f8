package com.valdano.intent.sdk.api.models.transaction.paymentMode

import androidx.annotation.CallSuper
import org.json.JSONObject

/**
 * Base Model to encapsulate all properties and behaviour associated with a payment mode selected to make a transaction with.
 *
 * @property type type of payment mode
 */
sealed class PaymentMode(val type: B2bPgPaymentModeType) {
    /**
     * Subclasses reuse this key name, so their JSON always starts with the type field.
     */
    companion object {
        const val TYPE = "type"
    }

    /**
     * Returns the [JSONObject] Representation of this payment mode model
     */
    @CallSuper
    open fun getJsonRepresentation(): JSONObject {
        // Subclasses must call this through super so the "type" entry stays present in every
        // representation.
        return JSONObject().apply { put(TYPE, type.name) }
    }
}
