/*
 * Sends an SDK payment request. The authorization header is built from the token carried in the
 * request, and the sub path comes from the stored environment. A B2BPGV2Request from the object
 * factory is filled with the parsed payment mode and the SDK context, then posted to the pay
 * endpoint. The call's NetworkResponse is returned as is.
 */
package app.payment.requests

import factory.ApiHelper
import lorrelio.ObjectFactory
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import app.sdk.request.B2bPgV2RequestInternal
import payload.B2BPGV2Request
import logging.Logger
import network.ApiManager
import network.NetworkResponse
import org.json.JSONObject
import models.SdkContext
import vallatix.ApiUrlBuilder

internal suspend fun PhonePeUserAccount.pgPaymentCall(
    request: B2bPgV2RequestInternal
): NetworkResponse {
    val sdkContext = objectFactory.get(SdkContext::class.java)
    Logger.logInfo("APIHelperV2", "starting pg payment api call", null)

    // Unlike the instruments call, the token comes from the request, not from the account.
    val headers = mutableMapOf(
        "Authorization" to "${if (ApiHelper.isOcpEnabled(objectFactory)) "O-" else ""}Bearer ${request.token}",
    )

    val apiClient = this.objectFactory.get(ApiManager::class.java)

    // Select API subpath based on environment
    val env = ObjectFactory.get<PhonePeEnvironment>("merchantSdkEnv") ?: PhonePeEnvironment.RELEASE
    // Sandbox and UAT variants go to the b2b-pg path; RELEASE uses the pg path.
    val subPath = when (env) {
        PhonePeEnvironment.RELEASE -> "/apis/pg"
        PhonePeEnvironment.SANDBOX,
        PhonePeEnvironment.STAGE_SIMULATOR,
        PhonePeEnvironment.STAGE -> "/apis/b2b-pg"
    }

    val apiUrl = ApiUrlBuilder.buildUrl(objectFactory, subPath, "/payments/v2/sdk/pay")


    // Inside run, the factory's request object is the receiver, so put and toJsonString act on it.
    // The post result becomes the function's return value.
    return this.objectFactory.get(B2BPGV2Request::class.java).run {
        // The payment mode string is parsed so that it nests as a JSON object. Malformed JSON
        // throws JSONException here, before any network call.
        put("paymentMode", JSONObject(request.paymentModeJsonString))
        put("sdkContext", sdkContext.toJsonObject())
        apiClient.post(apiUrl, toJsonString(), headers, false)
    }
}
