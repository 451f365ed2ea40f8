// Runs the example merchant app under Robolectric, the Android host here, with the backend and
// wallet-app stand-ins from stubs/. It plays the host's part only: it creates the activity, idles
// Android's main looper and answers the consent screen as the wallet user.
// Run it with: mvn -B -q test -Dtest=MerchantExample
package example

import android.os.Looper
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import network.ApiConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.WalletApp

// Lets Android's main looper run until the condition holds.
fun idleUntil(condition: () -> Boolean) {
    // A ten-second bound, so a lost callback fails the run instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Callbacks posted to the main looper run only when it is idled. The short sleep lets
        // background work advance.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

// The user taps the link button; the wallet app's consent screen gets the user's choice.
fun MerchantActivity.link(wallet: WalletApp, choice: WalletApp.Choice) {
    account.linkPhonePe()
    val started = shadowOf(this).nextStartedActivityForResult
    val (resultCode, data) = wallet.consent(started.intent, choice)
    // Hands the wallet's result back to the activity as its activity result.
    shadowOf(this).receiveResult(started.intent, resultCode, data)
}

@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    @Test
    fun run() {
        val backend = Backend()
        // Set before the SDK is created, so every API host resolves to the local backend.
        System.setProperty(ApiConstants.API_HOST_PROPERTY, backend.url)
        val wallet = WalletApp(backend)
        wallet.install(RuntimeEnvironment.getApplication(), "com.valdano.wallet")
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        println("merchant: SDK initialised, backend stand-in at ${backend.url}")
        // Counts are cumulative: each step waits for the total number of callbacks so far.
        val waitFor = { count: Int -> idleUntil { merchant.callbacks.size >= count } }

        // An empty token fails the pre-checks, which gives the first callback.
        merchant.account.getUserInstruments("")
        waitFor(1)
        merchant.account.getUserInstruments("merchant-token")
        waitFor(2)
        // Approval adds consent given, the instruments and the hidden link button, which makes 5
        // in total.
        merchant.link(wallet, WalletApp.Choice.APPROVE)
        waitFor(5)
        merchant.account.startTransaction(TransactionRequest("order-1", "merchant-token", UpiIntentPaymentMode("com.upi.app")), 1)
        waitFor(6)
        // Present only after a successful link. Otherwise !! ends the run.
        val oneClick = PhonePeInstrumentHelper.getOneClickInstrument(merchant.instruments)!!
        val mode = PhonePeInstrumentHelper.getPaymentMode(oneClick.type, oneClick.accountId)
        merchant.account.startTransaction(TransactionRequest("order-2", "merchant-token", mode), 2)
        waitFor(7)
        backend.stop()
        println("merchant: done")
    }
}
