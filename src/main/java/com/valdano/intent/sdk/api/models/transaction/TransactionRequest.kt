package com.valdano.intent.sdk.api.models.transaction

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

/**
 * Internal Model to encapsulate all properties and behaviour associated with a transaction request.
 *
 * @property orderId Unique transactionId for transaction in merchant
 * @property token a JSON Web Token to facilitate access to make a payment
 * @property paymentMode the payment mode selected to pay with
 */
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode
) : BaseTransactionRequest(orderId, token) {
    override fun toString(): String {
        // Logs only the payment mode type, never its JSON, then appends the base description of
        // order id and token.
        return "paymentMode = ${paymentMode.type} | ${super.toString()}"
    }
}
