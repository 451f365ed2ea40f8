/*
 * Merchant helpers that select instruments by their type string and build the payment mode for a
 * chosen instrument.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

object PhonePeInstrumentHelper {

    @MerchantAPI
    fun getOneClickInstrument(merchantInstruments: List<Instrument>?): Instrument? {
        // Returns the first ONE_CLICK_PAY instrument, or null for a null or empty list.
        return merchantInstruments?.firstOrNull { it.type == "ONE_CLICK_PAY" }
    }

    @MerchantAPI
    fun isOneClickInstrumentPresent(merchantInstruments: List<Instrument>?): Boolean {
        return getOneClickInstrument(merchantInstruments) != null
    }

    @MerchantAPI
    fun getBankAccountInstrument(merchantInstruments: List<Instrument>?): List<Instrument>? {

        // Null input gives null, and a list with no UPI_ACCOUNT entries gives an empty list.
        return merchantInstruments?.filter { it.type == "UPI_ACCOUNT" }
    }

    @MerchantAPI
    fun getPaymentMode(type: String, accountId: String?): PpeIntentPaymentMode {
        // Any type other than ONE_CLICK_PAY becomes an Account selection, with a null accountId
        // passed as an empty string.
        return if (type == "ONE_CLICK_PAY") {
            PpeIntentPaymentMode(
                SelectedInstrument.OneClickPay
            )
        } else {
            PpeIntentPaymentMode(
                SelectedInstrument.Account(accountId ?: "")
            )
        }
    }
}
