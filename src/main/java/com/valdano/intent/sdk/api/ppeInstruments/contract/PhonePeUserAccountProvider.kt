/*
 * Callbacks a merchant implements to receive instrument results, link-button visibility, consent
 * outcomes and payment results from PhonePeUserAccount.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

@MerchantAPI
interface PhonePeUserAccountProvider {
    fun onInstrumentsReady(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
    )

    fun showLinkButton()

    fun hideLinkButton(reason: LinkButtonHideReason)

    fun onConsentNotGiven()

    /**
     * A default no-op makes overriding optional, and the instruments refetch after consent happens
     * either way.
     */
    fun onConsentGiven() {}

    fun onSuccess(response: SuccessResponse)

    fun onError( response: ErrorResponse)
}
