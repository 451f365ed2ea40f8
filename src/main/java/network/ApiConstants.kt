package network

object ApiConstants {
    // The system property "valdano.sdk.apiHost" points every host at another one, e.g. a local backend.
    const val API_HOST_PROPERTY = "valdano.sdk.apiHost"

    enum class ApiUrls(private val host: String) {
        API_PRODUCTION("https://api.valdano.com"),
        SIMULATOR_UAT("https://api-sandbox.valdano.com"),
        API_STAGE("https://api-stage.valdano.com"),
        SIMULATOR_STAGE("https://api-stage-sandbox.valdano.com");

        /**
         * Read on each access, so setting or clearing the property takes effect on the next call.
         */
        val url: String
            get() = System.getProperty(API_HOST_PROPERTY) ?: host
    }
}
