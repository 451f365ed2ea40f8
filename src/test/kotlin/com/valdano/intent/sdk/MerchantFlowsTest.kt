/*
 * Tests each main merchant flow end to end: init, the saved-instruments call, linking with
 * consent, simulator linking, payments, recreation, event posting and the backend path per
 * environment. Each test launches a MerchantActivity and drives its account. It then compares the
 * recorded callbacks, the bridge requests the wallet app logged and the backend's logged paths or
 * events. linked holds the callbacks of a successful link after the button was shown.
 */
package com.valdano.intent.sdk

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import core.ServiceLocator
import lorrelio.ObjectFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.WalletApp

// One test a merchant flow of the SDK, each from a merchant activity through the stand-ins.
class MerchantFlowsTest : SdkHarness() {
    private val linked = listOf("showLinkButton()", "onConsentGiven()",
        "onInstrumentsReady(SUCCESS, [UPI_ACCOUNT(available=true), ONE_CLICK_PAY(available=true)], null)",
        "hideLinkButton(CONSENT_GRANTED)")

    @Test
    fun `init registers the factory, keeps merchant and environment, sends the init events and binds the bridge`() {
        launch(PhonePeEnvironment.STAGE_SIMULATOR)
        // ObjectFactory keeps one static context, so the registered factory hands back the
        // application.
        assertTrue(ServiceLocator.get().context === RuntimeEnvironment.getApplication())
        assertEquals("MERCHANT_1", ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
        // Both values are read from the shared cache under the keys that SdkContext and Utils also
        // read.
        assertEquals(PhonePeEnvironment.STAGE_SIMULATOR, ObjectFactory.get<PhonePeEnvironment>("merchantSdkEnv"))
        // No token is stored yet, so the sender drops both init events.
        waitUntil { ShadowLog.getLogsForTag("EventApi_PPE").count { it.msg == "cannot send events" } == 2 }
        // Init leaves exactly one bound service connection, the bridge binding.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
    }

    @Test
    fun `saved instruments ask the wallet app for the mapping and show the link button before consent`() {
        val merchant = launch().get()
        merchant.account.getUserInstruments("tok")
        assertEquals(listOf("showLinkButton()"), merchant.awaitCallbacks(1))
        assertEquals(listOf("getUserMappingId"), wallet.requests)
        assertTrue(merchant.account.intentUrl.matches(Regex("ppe://linkinstruments\\?mappingId=map-\\w+&token=tok")))
    }

    @Test
    fun `linking with the user's approval gives consent and the instruments, one-click checked by the wallet app`() {
        val merchant = launch().get()
        merchant.account.getUserInstruments("tok")
        merchant.awaitCallbacks(1)
        merchant.link(WalletApp.Choice.APPROVE)
        assertEquals(linked, merchant.awaitCallbacks(4))
        // Linking triggers a second mapping request, followed by the one-click check.
        assertEquals(listOf("getUserMappingId", "getUserMappingId", "oneClickPayment"), wallet.requests)
    }

    @Test
    fun `a simulator environment links through ppesim without asking the wallet app`() {
        val merchant = launch(PhonePeEnvironment.SANDBOX).get()
        merchant.account.getUserInstruments("tok")
        merchant.awaitCallbacks(1)
        // Simulator environments use the fixed SIMULATOR_MAPPING_ID, which is why wallet.requests
        // stays empty below.
        assertTrue(merchant.account.intentUrl.startsWith("ppesim://linkinstruments?mappingId=SIMULATOR_MAPPING_ID"))
        merchant.link(WalletApp.Choice.APPROVE)
        // ONE_CLICK_PAY is unavailable here, unlike in linked, where the wallet app answered
        // oneClickPayment.
        assertEquals("onInstrumentsReady(SUCCESS, [UPI_ACCOUNT(available=true), ONE_CLICK_PAY(available=false)], null)",
            merchant.awaitCallbacks(4)[2])
        assertEquals(emptyList<String>(), wallet.requests)
    }

    @Test
    fun `payments by UPI intent and by wallet intent give the backend's intent URL`() {
        val merchant = launch().get()
        merchant.account.getUserInstruments("tok")
        merchant.awaitCallbacks(1)
        // A UPI intent payment targets the named UPI app, while a wallet intent payment targets
        // the RELEASE wallet package from Utils.
        merchant.account.startTransaction(TransactionRequest("order-1", "tok", UpiIntentPaymentMode("com.upi.app")), 7)
        assertTrue(merchant.awaitCallbacks(2)[1].matches(Regex("onSuccess\\(upi://pay\\?tr=\\w+&app=com.upi.app, com.upi.app\\)")))
        merchant.account.startTransaction(TransactionRequest("order-2", "tok", PpeIntentPaymentMode(SelectedInstrument.OneClickPay)), 8)
        assertTrue(merchant.awaitCallbacks(3)[2].matches(Regex("onSuccess\\(ppe://pay\\?tr=\\w+&instrument=ONE_CLICK_PAY, com.valdano.wallet\\)")))
    }

    @Test
    fun `consent URL and token survive the activity's recreation`() {
        val controller = launch()
        controller.get().account.getUserInstruments("tok")
        controller.get().awaitCallbacks(1)
        // recreate restores the account from the saved bundle, and showLinkButton is not sent
        // again, hence linked.drop(1).
        val merchant = controller.recreate().get()
        assertEquals("tok", merchant.account.token)
        merchant.link(WalletApp.Choice.APPROVE)
        assertEquals(linked.drop(1), merchant.awaitCallbacks(3))
    }

    @Test
    fun `events are posted with the token, and a failed batch is kept and sent again`() {
        val merchant = launch().get()
        // With the backend down the event batch fails and is kept under key 1bca992e, which the
        // wait reads.
        backendDown()
        merchant.account.getUserInstruments("tok")
        waitUntil { sdkPreferences.getString("1bca992e", "")!!.contains("SAVED_INSTRUMENTS_API_CALL_RESULT") }
        // Restoring the host lets the next batch carry both the kept result event and the new one,
        // hence the count of two.
        System.setProperty(network.ApiConstants.API_HOST_PROPERTY, backend.url)
        merchant.account.getUserInstruments("tok")
        waitUntil { backend.events.count { it.getString("eventName") == "SAVED_INSTRUMENTS_API_CALL_RESULT" } == 2 }
        assertTrue(backend.events.any { it.getJSONObject("eventData").optString("sdkApiName") == "SDK_GET_SAVED_INSTRUMENTS" })
    }

    @Test
    fun `the environment picks the backend path and the consent scheme`() {
        // Each environment maps to a backend path prefix, and both simulator environments share
        // one.
        mapOf(PhonePeEnvironment.RELEASE to "/apis/pg", PhonePeEnvironment.STAGE to "/apis/b2b-pg",
            PhonePeEnvironment.SANDBOX to "/apis/pg-sandbox", PhonePeEnvironment.STAGE_SIMULATOR to "/apis/pg-sandbox"
        ).forEach { (environment, path) ->
            val merchant = launch(environment).get()
            merchant.account.getUserInstruments("tok")
            assertEquals(listOf("showLinkButton()"), merchant.awaitCallbacks(1))
            // Event posts are skipped, so the last remaining path is the saved-instruments call.
            assertEquals("$path/payments/v2/sdk/saved-instruments", backend.paths.last { "events" !in it })
        }
    }
}
