/*
 * Base class for Robolectric tests that drive the SDK end to end. Before each test it starts a
 * Backend, points the SDK's API host property at it and installs the WalletApp under three package
 * names. After each test it stops the Backend and any servers made by answerWith. Tests launch
 * MerchantActivity for an environment and wait on its callbacks. The host-redirecting helpers
 * replace the property set in @Before, so they take effect only when a test calls them after
 * setup.
 */
package com.valdano.intent.sdk

import android.content.Intent
import android.content.SharedPreferences
import com.sun.net.httpserver.HttpServer
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import example.MerchantActivity
import example.idleUntil
import example.link
import network.ApiConstants
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Backend
import stubs.WalletApp
import java.net.InetSocketAddress
import java.net.ServerSocket

// Starts the backend and wallet-app stand-ins and drives a merchant activity as Android would.
@RunWith(RobolectricTestRunner::class)
abstract class SdkHarness {
    lateinit var backend: Backend
    lateinit var wallet: WalletApp
    private val servers = mutableListOf<HttpServer>()

    @Before
    fun startStandIns() {
        backend = Backend()
        System.setProperty(ApiConstants.API_HOST_PROPERTY, backend.url)
        wallet = WalletApp(backend)
        // Each package gets its own consent activity and bridge service, but all of them are
        // served by the same WalletApp instance.
        listOf("com.valdano.wallet", "com.valdano.wallet.stage", "com.valdano.wallet.simulator").forEach { wallet.install(RuntimeEnvironment.getApplication(), it) }
    }

    @After
    fun stopStandIns() {
        backend.stop()
        servers.forEach { it.stop(0) }
    }

    /**
     * The environment travels as its enum name in an extra, and setup() runs the activity through
     * create, start and resume.
     */
    fun launch(environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE): ActivityController<MerchantActivity> =
        Robolectric.buildActivity(MerchantActivity::class.java, Intent().putExtra(MerchantActivity.ENVIRONMENT, environment.name)).setup()

    fun waitUntil(condition: () -> Boolean) = idleUntil(condition)

    // Waits until the merchant has had this many callbacks, and returns them all.
    fun MerchantActivity.awaitCallbacks(count: Int): List<String> {
        waitUntil { callbacks.size >= count }
        // A copy is returned so that callbacks arriving later do not change the list the caller
        // checks.
        return callbacks.toList()
    }

    /**
     * These are the preferences file named after the SDK package, opened in private mode (0).
     */
    val sdkPreferences: SharedPreferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("com.valdano.intent.sdk", 0)

    // Points the SDK's backend hosts at a server that gives every request this answer.
    fun answerWith(body: String) {
        // Port 0 lets the OS pick a free port, which is read back below to build the host.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        servers.add(server)
        // Only SDK calls move to this server. WalletApp.consent still posts to backend.url
        // directly, so linking keeps reaching the Backend.
        System.setProperty(ApiConstants.API_HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    // Points the SDK's backend hosts at a port where nothing listens.
    fun backendDown() = System.setProperty(ApiConstants.API_HOST_PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    /**
     * This binds the shared link helper to this harness's wallet.
     */
    fun MerchantActivity.link(choice: WalletApp.Choice) = link(wallet, choice)
}
