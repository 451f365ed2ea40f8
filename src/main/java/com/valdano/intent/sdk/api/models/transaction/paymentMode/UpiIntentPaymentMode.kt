package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/**
 * Internal Model to encapsulate all properties and behaviour associated with a payment mode to make a transaction with, using UPI intent.
 *
 * @property targetApp param to target specific upi intent protocol
 */
data class UpiIntentPaymentMode(
    val targetApp: String
) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {

    /**
     * Key under which the target app string is written beside the inherited type.
     */
    companion object {
        const val TARGET_APP = "targetApp"
    }

    /**
     * Returns the [JSONObject] Representation of this payment mode model
     */
    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            // The string is written as given, with no check for empty values.
            put(TARGET_APP, targetApp)
        }
    }
}
