package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Instrument to be preselected for a payment.
 */
sealed class SelectedInstrument : Parcelable {
    /**
     * A single shared instance, so callers can match it with "is" or equality alike.
     */
    @Parcelize
    object OneClickPay : SelectedInstrument()

    /**
     * The account id is copied into the payment JSON as the encrypted account id.
     */
    @Parcelize
    class Account(val accountId: String) : SelectedInstrument()
}
