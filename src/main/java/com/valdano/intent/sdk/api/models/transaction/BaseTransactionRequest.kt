package com.valdano.intent.sdk.api.models.transaction

/**
 * Base Model of every transaction request.
 *
 * @property orderId Unique transactionId for transaction in merchant
 * @property token a JSON Web Token to facilitate access to make a payment
 * @property headers extra headers sent with the payment call
 */
abstract class BaseTransactionRequest(
    open val orderId: String,
    open val token: String,
    val headers: Map<String, String> = emptyMap()
) {
    /**
     * Reads orderId and token through their getters, so a subclass's overrides show here.
     */
    override fun toString(): String {
        return "orderId = $orderId | token = $token"
    }
}
