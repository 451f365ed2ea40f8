package com.valdano.intent.sdk.api.models.transaction.primitive

import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest

/**
 * Internal Model to represent a primitive transaction request.
 *
 * @property orderId Unique transactionId for transaction in merchant
 * @property token a JSON Web Token to facilitate access to make a payment
 * @property requestJSON Request JSON generated specifically for this transaction request
 * @property targetAppPackageName optional param to specify the package of the app to start the payment process in
 */
internal class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null
) : BaseTransactionRequest(orderId, token) {
    /**
     * Prints the whole request JSON and the package name, which may print as "null" when no
     * package is given.
     */
    override fun toString(): String {
        return "targetAppPackageName = $targetAppPackageName | requestJSON = $requestJSON | ${super.toString()}"
    }
}
