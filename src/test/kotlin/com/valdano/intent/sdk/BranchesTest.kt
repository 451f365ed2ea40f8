/*
 * Tests the failure and edge branches of the merchant flows, each driven through a launched
 * MerchantActivity and checked by the callback text it records. Most cases use instrumentsResult,
 * which clears the SDK preferences, launches, applies a change, asks for instruments and returns
 * the first callback. The remaining tests cover link outcomes, payment errors and the trimming of
 * oversized stored events.
 */
package com.valdano.intent.sdk

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import core.ServiceLocator
import lorrelio.ObjectFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WalletApp

// The branches the merchant flows rest on: pre-checks, bad answers, consent outcomes, payment errors, event limit.
class BranchesTest : SdkHarness() {
    private val application get() = RuntimeEnvironment.getApplication()

    // Each case in a test shares the application: the SDK's settings are cleared, other changes stay.
    private fun instrumentsResult(environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE, token: String = "tok", before: () -> Unit = {}): String {
        sdkPreferences.edit().clear().commit()
        val merchant = launch(environment).get()
        // before runs after launch, so its change lands after init and ahead of the instruments
        // call.
        before()
        merchant.account.getUserInstruments(token)
        return merchant.awaitCallbacks(1)[0]
    }

    @Test
    fun `pre-checks report the first that fails`() {
        assertEquals("onInstrumentsReady(INVALID_TOKEN, null, null)", instrumentsResult(token = ""))
        // STAGE points the checks at the .stage package, so removing its consent activity leaves
        // the release wallet untouched.
        assertEquals("onInstrumentsReady(OLD_APP, null, null)", instrumentsResult(PhonePeEnvironment.STAGE) {
            shadowOf(application.packageManager).removeActivity(ComponentName("com.valdano.wallet.stage", "com.valdano.wallet.stage.ConsentActivity"))
        })
        // The stage consent activity is still removed here, so the expected APP_NOT_INSTALLED
        // shows the package check winning over OLD_APP.
        assertEquals("onInstrumentsReady(APP_NOT_INSTALLED, null, null)", instrumentsResult(PhonePeEnvironment.STAGE) {
            shadowOf(application.packageManager).removePackage("com.valdano.wallet.stage")
        })
        assertEquals("onInstrumentsReady(FEATURE_NOT_ENABLED, null, null)", instrumentsResult {
            sdkPreferences.edit().putBoolean("payment_options_is_enabled", false).commit()
        })
        assertEquals("onInstrumentsReady(NETWORK_UNAVAILABLE, null, null)", instrumentsResult {
            shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        })
        // The network is still off from the previous case, so this expectation shows the init
        // check running ahead of the connectivity check.
        assertEquals("onInstrumentsReady(SDK_INIT_NOT_CALLED, null, null)", instrumentsResult { ObjectFactory.context = null })
    }

    @Test
    fun `no mapping from the wallet app, a slow backend and a failed call`() {
        assertEquals("onInstrumentsReady(API_TIME_OUT, null, null)", instrumentsResult {
            // A 300 ms timeout against a 1500 ms backend delay forces the timeout branch.
            sdkPreferences.edit().putInt("payment_options_api_timeout", 300).commit()
            backend.delayMillis = 1500
        })
        // The additional info reads -1, null, which matches the -1 code HttpRequest returns when a
        // connection fails.
        assertEquals("onInstrumentsReady(INVALID_API_RESPONSE, null, -1, null)", instrumentsResult { backendDown() })
        assertEquals("onInstrumentsReady(APP_COMM_FAILED, null, null)", instrumentsResult {
            // Binding fails for the bridge action, so ServiceLocator.setup passes back an empty
            // answer, which is reported as APP_COMM_FAILED.
            shadowOf(application).declareActionUnbindable(ServiceLocator.BRIDGE_ACTION)
        })
    }

    @Test
    fun `a consent URL of the wrong scheme is an invalid answer`() {
        // The ppesim scheme belongs to the simulator environments, so under RELEASE the answer is
        // refused and echoed as additional info.
        val answer = """{"type":"CONSENT_NOT_GRANTED","intentUrl":"ppesim://linkinstruments?mappingId=m"}"""
        assertEquals("onInstrumentsReady(INVALID_API_RESPONSE, null, $answer)", instrumentsResult { answerWith(answer) })
    }

    @Test
    fun `consent refused, another status, a second launch and no consent URL`() {
        val merchant = launch().get()
        // Linking before any instruments call has no consent URL yet, which gives
        // INVALID_CONSENT_URL first.
        merchant.account.linkPhonePe()
        merchant.account.getUserInstruments("tok")
        merchant.awaitCallbacks(2)
        merchant.link(WalletApp.Choice.CANCEL)
        merchant.link(WalletApp.Choice.DECLINE)
        // The expected list has one onConsentNotGiven for the two refusals, and this next attempt
        // gives CONSENT_LIMIT_BREACHED.
        merchant.account.linkPhonePe()
        // A further attempt is reported as a duplicate launch that carries the account's consent
        // URL.
        merchant.account.linkPhonePe()
        // Without the consent activity the link intent resolves to nothing, which gives
        // PPE_APP_NOT_FOUND_TO_HANDLE_INTENT.
        shadowOf(application.packageManager).removeActivity(ComponentName("com.valdano.wallet", "com.valdano.wallet.ConsentActivity"))
        merchant.account.linkPhonePe()
        assertEquals(listOf("hideLinkButton(INVALID_CONSENT_URL)", "showLinkButton()", "onConsentNotGiven()",
            "hideLinkButton(CONSENT_LIMIT_BREACHED)", "onInstrumentsReady(DUPLICATE_INTENT_LAUNCH, null, ${merchant.account.intentUrl})",
            "hideLinkButton(PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)"), merchant.awaitCallbacks(6))
    }

    @Test
    fun `a refused payment and an unparseable answer are errors`() {
        val merchant = launch().get()
        merchant.account.getUserInstruments("tok")
        merchant.awaitCallbacks(1)
        // An empty payment token draws an UNAUTHORIZED answer, and the backend's body is passed as
        // the error message.
        merchant.account.startTransaction(TransactionRequest("order-1", "", UpiIntentPaymentMode("com.upi.app")), 1)
        assertEquals("""onError(ERROR_B2B_API_RETURNED_ERROR, {"error":"UNAUTHORIZED"})""", merchant.awaitCallbacks(2)[1])
        // From here the backend answers with text that is not JSON, and the parse error echoes
        // that text.
        answerWith("not json")
        merchant.account.startTransaction(TransactionRequest("order-2", "tok", UpiIntentPaymentMode("com.upi.app")), 2)
        assertEquals("onError(ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE, not json)", merchant.awaitCallbacks(3)[2])
    }

    @Test
    fun `stored events past their limit are flushed and the flush is queued`() {
        // A 300 KiB value under key 1bca992e exceeds the limit, so launching replaces it with one
        // SDK_EVENTS_FLUSHED event.
        sdkPreferences.edit().putString("1bca992e", "x".repeat(300 * 1024)).commit()
        launch()
        waitUntil { sdkPreferences.getString("1bca992e", "")!!.startsWith("{") }
        assertEquals("SDK_EVENTS_FLUSHED", org.json.JSONObject(sdkPreferences.getString("1bca992e", null)!!).getString("eventName"))
    }
}
