/*
 * Fetches a user's saved payment instruments. It fills a GetInstrumentsRequest taken from the
 * object factory with the mapping id, a flow id and the SDK context, then picks an API sub path
 * from the stored environment. It sends the body through ApiManager with a bearer header built
 * from the account's token, and hands the NetworkResponse back unchanged.
 */
package app.payment.requests

import factory.ApiHelper
import lorrelio.ObjectFactory
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import app.sdk.data.GetInstrumentsRequest
import logging.Logger
import network.ApiManager
import network.NetworkResponse
import models.SdkContext
import vallatix.ApiUrlBuilder

internal suspend fun PhonePeUserAccount.getInstrumentsCall(
        mappingId: String
): NetworkResponse {
    val request = objectFactory.get(GetInstrumentsRequest::class.java)
    request.put("mappingId", mappingId)
    // A missing flow id does not stop the call; the key is still written to the request.
    val flowId = ObjectFactory.get<String>("flowId") ?: ""
    request.put("flowId", flowId)

    val sdkContext = objectFactory.get(SdkContext::class.java)
    request.put("sdkContext", sdkContext.toJsonObject())


    Logger.logInfo("APIHelperV2", "starting get instruments api call", null)


    // With no stored environment RELEASE is assumed, so the "/apis/pg" path is used. SANDBOX,
    // STAGE_SIMULATOR and STAGE all map to "/apis/b2b-pg".
    val env = ObjectFactory.get<PhonePeEnvironment>("merchantSdkEnv") ?: PhonePeEnvironment.RELEASE
    val subPath = when (env) {
        PhonePeEnvironment.RELEASE -> "/apis/pg"
        PhonePeEnvironment.SANDBOX,
        PhonePeEnvironment.STAGE_SIMULATOR,
        PhonePeEnvironment.STAGE -> "/apis/b2b-pg"
    }

    val apiUrl = ApiUrlBuilder.buildUrl(objectFactory, subPath, "/payments/v2/sdk/saved-instruments")


    // The "O-" prefix is added only when ApiHelper.isOcpEnabled returns true, giving "O-Bearer
    // abc" instead of "Bearer abc" for a token "abc".
    val headers = mutableMapOf(
        "Authorization" to "${if (ApiHelper.isOcpEnabled(objectFactory)) "O-" else ""}Bearer $token",
    )
    val apiManager =
            objectFactory.get(ApiManager::class.java)
    return apiManager.post(apiUrl, request.toJsonString(), headers, false)

}
