/*
 * Carries an error code and optional message to PhonePeUserAccountProvider.onError.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

data class ErrorResponse(
    val errorCode: String,
    val errorMessage: String?
)
