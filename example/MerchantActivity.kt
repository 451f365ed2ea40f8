// An example merchant app: one activity that uses the SDK as a merchant's app would, and prints each
// callback it gets with its arguments.
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import java.lang.ref.WeakReference

/**
 * Implements every provider callback itself, so the account built in onCreate reports straight
 * back here, and each callback goes through record.
 */
class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {
    /**
     * Set in onCreate after super.onCreate; reading it before then throws, since it is lateinit.
     */
    lateinit var account: PhonePeUserAccount
    /**
     * Callback texts in arrival order; waits elsewhere count its size, so each callback must add
     * exactly one entry.
     */
    val callbacks = mutableListOf<String>()
    /**
     * The last list passed to onInstrumentsReady, kept so a later payment can take its one-click
     * instrument; null until then or when none is sent.
     */
    var instruments: List<Instrument>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        // The ENVIRONMENT extra is matched by enum name and defaults to RELEASE when absent; an
        // unknown name makes valueOf throw IllegalArgumentException.
        val environment = PhonePeEnvironment.valueOf(intent.getStringExtra(ENVIRONMENT) ?: "RELEASE")
        account = PhonePeUserAccount(this, WeakReference(this), "MERCHANT_1", environment)
        // Restoring after the account exists puts its saved state back on recreation, so values
        // such as the token survive it.
        savedInstanceState?.let { account.onRestoreInstanceState(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        account.onSaveInstanceState(outState)
    }

    private fun record(callback: String) {
        callbacks.add(callback)
        println("merchant callback: $callback")
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
        this.instruments = instruments
        // Each instrument prints as type(available=…), e.g. [UPI_ACCOUNT(available=true)]; a null
        // list prints as null.
        val listed = instruments?.joinToString(prefix = "[", postfix = "]") { "${it.type}(available=${it.isAvailable})" }
        record("onInstrumentsReady($resultCode, $listed, $additionalInfo)")
    }

    override fun showLinkButton() = record("showLinkButton()")

    override fun hideLinkButton(reason: LinkButtonHideReason) = record("hideLinkButton($reason)")

    override fun onConsentNotGiven() = record("onConsentNotGiven()")

    override fun onConsentGiven() = record("onConsentGiven()")

    override fun onSuccess(response: SuccessResponse) =
        record("onSuccess(${response.intentUrl}, ${response.targetAppPackageName})")

    override fun onError(response: ErrorResponse) = record("onError(${response.errorCode}, ${response.errorMessage})")

    companion object {
        const val ENVIRONMENT = "environment"
    }
}
