/*
 * Names the payment mode kinds that PaymentMode writes as its JSON "type" value.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

/**
 * Renaming a constant changes the serialized value.
 */
enum class B2bPgPaymentModeType {
    UPI_INTENT,
    PPE_INTENT;
}
