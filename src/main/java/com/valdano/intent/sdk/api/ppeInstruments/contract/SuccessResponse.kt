/*
 * Holds the payment intent URL and the package of the app to open it.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

data class SuccessResponse(
    val intentUrl: String,
    val targetAppPackageName: String?
)
