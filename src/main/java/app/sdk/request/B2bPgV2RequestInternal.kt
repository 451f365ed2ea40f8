/*
 * Packs a payment token, payment-mode JSON, mode type and headers into a Parcelable.
 */
package app.sdk.request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class B2bPgV2RequestInternal(
    val token: String,
    val paymentModeJsonString: String,
    val paymentModeType: String,
    val headers : Map<String, String>
) : Parcelable
