/*
 * Closed set of payment outcomes: an intent URL with its target package, an unparsed raw response,
 * an API error, or nothing.
 */
package app.sdk.response

sealed class PaymentResult {
    data class IntentResponse(
        val intentUrl: String,
        val targetAppPackageName: String
    ) : PaymentResult()

    data class RequestParseErrorResponse(
        val apiResponse: String?
    ) : PaymentResult()

    data class ApiFailureResponse(
        val errorCode: Int,
        val errorMessage: String
    ) : PaymentResult()

    object Empty : PaymentResult()
}
