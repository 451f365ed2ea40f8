/*
 * Outcome codes for an instruments request: SUCCESS, or a reason tied to the app, network,
 * response, token, SDK setup or activity.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

@MerchantAPI
enum class InstrumentsResultCode {
    SUCCESS,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    OLD_APP,
    NETWORK_UNAVAILABLE,
    API_TIME_OUT,
    INVALID_API_RESPONSE,
    APP_COMM_FAILED,
    DUPLICATE_INTENT_LAUNCH,
    INVALID_TOKEN,
    SDK_INIT_NOT_CALLED,
    ACTIVITY_WEAK_REF_DESTROYED
}
