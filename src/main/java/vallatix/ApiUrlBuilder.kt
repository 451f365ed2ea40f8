/*
 * Builds a full API URL from the environment stored under "merchantSdkEnv", using RELEASE when
 * nothing is stored there.
 */
package vallatix

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import lorrelio.ObjectFactory
import network.ApiConstants

object ApiUrlBuilder {

    @JvmStatic
    fun buildUrl(objectFactory: ObjectFactory, apiPath: String, endpoint: String): String {
        val sdkEnv = ObjectFactory.get(
            "merchantSdkEnv"
        ) as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE

        // RELEASE and STAGE append apiPath to their base URL. Both sandbox environments ignore
        // apiPath and use "/apis/pg-sandbox", so endpoint "/x" gives base + "/apis/pg-sandbox/x".
        val baseUrl = when (sdkEnv) {
            PhonePeEnvironment.RELEASE -> ApiConstants.ApiUrls.API_PRODUCTION.url + apiPath
            PhonePeEnvironment.SANDBOX -> ApiConstants.ApiUrls.SIMULATOR_UAT.url + "/apis/pg-sandbox"
            PhonePeEnvironment.STAGE -> ApiConstants.ApiUrls.API_STAGE.url + apiPath
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiConstants.ApiUrls.SIMULATOR_STAGE.url + "/apis/pg-sandbox"
        }

        return baseUrl + endpoint
    }
}
