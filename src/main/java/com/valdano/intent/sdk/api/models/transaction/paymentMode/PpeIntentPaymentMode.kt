package com.valdano.intent.sdk.api.models.transaction.paymentMode

import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import vallatix.PpeInstrumentEventType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Internal Model to encapsulate all properties and behaviour associated with a payment mode to make a transaction with, using PPE intent.
 *
 * @param selectedInstrument instrument to be selected in PPE interface. By default, its null
 */
class PpeIntentPaymentMode(
    private val selectedInstrument: SelectedInstrument? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {

    /**
     * The "type" key here repeats the parent's key, but is used only inside the instrument
     * constraint object.
     */
    companion object {
        private const val ONE_CLICK_PAY = "oneClickPay"
        private const val INSTRUMENT_CONSTRAINTS = "instrumentConstraints"
        private const val ENCRYPTED_ACCOUNT_ID = "encryptedAccountId"
        private const val TYPE = "type"
        private const val ACCOUNT = "ACCOUNT"
    }

    /**
     * Returns the [JSONObject] Representation of this payment mode Model
     */
    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            // A null instrument falls to the else branch, leaving only the type field.
            when (selectedInstrument) {
                is SelectedInstrument.OneClickPay -> {
                    put(ONE_CLICK_PAY, true)
                }

                is SelectedInstrument.Account -> {
                    put(
                        INSTRUMENT_CONSTRAINTS,
                        JSONArray().apply {
                            put(
                                JSONObject().apply {
                                    put(TYPE, ACCOUNT)
                                    // Example: Account("abc") yields instrumentConstraints =
                                    // [{"type":"ACCOUNT","encryptedAccountId":"abc"}].
                                    put(ENCRYPTED_ACCOUNT_ID, selectedInstrument.accountId)
                                }
                            )
                        }
                    )
                }

                else -> Unit
            }
        }
    }

    /**
     * Derives the event type from the serialized JSON, so the keys written above must match those
     * read here.
     */
    fun getSelectedInstrumentForEvents(): PpeInstrumentEventType {
        val jsonRepresentation = this.getJsonRepresentation()
        // optBoolean gives false when the key is absent, so only OneClickPay reaches FLASHPE.
        return if (jsonRepresentation.optBoolean(ONE_CLICK_PAY)) {
            PpeInstrumentEventType.FLASHPE
        } else if (jsonRepresentation.optString(INSTRUMENT_CONSTRAINTS).isNullOrEmpty().not()) {
            PpeInstrumentEventType.ACCOUNT
        } else {
            // Also covers a null instrument.
            PpeInstrumentEventType.PPE_DIRECT
        }
    }
}
