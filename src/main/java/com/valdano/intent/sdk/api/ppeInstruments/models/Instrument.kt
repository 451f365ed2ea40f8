/*
 * Describes one payment instrument offered to the merchant. Its fields are read-only.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

@MerchantAPI
class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int
) {
    /**
     * Returns a copy with only isAvailable replaced and leaves the receiver unchanged.
     */
    fun updateAvailability(isAvailable: Boolean): Instrument = Instrument(
        type,
        title,
        subTitle,
        logoUrl,
        accountId,
        isAvailable,
        priority
    )
}
