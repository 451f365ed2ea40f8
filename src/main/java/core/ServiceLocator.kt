package core

import android.content.Intent
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import common.Utils
import lorrelio.ObjectFactory
import lorrelio.StringResumeLambda
import pelravik.BridgeMethod
import pelravik.BridgeServiceConnection
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the object factory of the current SDK session and reaches the wallet app's bridge service.
 */
object ServiceLocator {
    const val BRIDGE_ACTION = "com.valdano.intent.action.MERCHANT_BRIDGE"

    /**
     * Null until setObjectFactory is called. Before then, get() throws PhonePeInitException.
     */
    private var objectFactory: ObjectFactory? = null

    @JvmStatic
    fun setObjectFactory(objectFactory: ObjectFactory) {
        this.objectFactory = objectFactory
    }

    @JvmStatic
    fun get(): ObjectFactory = objectFactory ?: throw PhonePeInitException("SDK is not initialised")

    /**
     * Called only for the throw when the SDK is uninitialised.
     */
    @JvmStatic
    fun ensureInitialized() {
        get()
    }

    // True in the simulator environments, where the wallet app is not asked for anything.
    @JvmStatic
    fun isReady(objectFactory: ObjectFactory): Boolean {
        // Reads the session-wide environment. No stored environment gives false.
        val env = ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment?
        return env == PhonePeEnvironment.SANDBOX || env == PhonePeEnvironment.STAGE_SIMULATOR
    }

    @JvmStatic
    fun storeToken(token: String) {
        // Kept in the shared cache, so every factory of the session sees the token.
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
    }

    /**
     * Binds the wallet app's bridge service and sends it the method's request; the callback gets
     * the app's answer, or "" when there is none.
     */
    @JvmStatic
    fun setup(objectFactory: ObjectFactory, method: BridgeMethod, callback: (String) -> Unit) {
        // A null answer reaches the callback as "".
        val connection = BridgeServiceConnection(objectFactory, method) { callback(it ?: "") }
        // The explicit package limits the bind to the wallet app of the current environment.
        val intent = Intent(BRIDGE_ACTION).setPackage(Utils.getPhonePePackageName(objectFactory))
        // When the bind cannot start, no answer will come, so the callback gets "" at once.
        if (!connection.bindService(intent)) {
            callback("")
        }
    }

    /**
     * Suspends until the callback delivers the answer through StringResumeLambda.
     */
    suspend fun checkAppComm(objectFactory: ObjectFactory, method: BridgeMethod): String =
        suspendCoroutine { continuation -> setup(objectFactory, method, StringResumeLambda(continuation)) }
}
