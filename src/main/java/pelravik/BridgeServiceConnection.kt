/*
 * Binds to a service and, once connected, sends one request through the MerchantBridge interface,
 * handing the reply to requestCallback at most once. The call runs in an IO coroutine. Its reply
 * is stored with objectFactory.saveResponse, then delivered on the main thread, after which the
 * service is unbound. If the service disconnects or the binding dies while the coroutine is still
 * running, the coroutine is cancelled and a failure JSON is reported instead. The responded flag
 * lets whichever path arrives first win, and bindService must be called to start the flow.
 */
package pelravik

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import lorrelio.ObjectFactory
import aidl.MerchantBridge
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import vallatix.SdkApiEvents
import org.json.JSONObject

internal class BridgeServiceConnection(
    private val objectFactory: ObjectFactory,
    private val method: BridgeMethod,
    private val requestCallback: (String?) -> Unit,
) : ServiceConnection {

    /**
     * Set on the first sendResponse; every later call is only logged.
     */
    private val responded = AtomicBoolean(false)
    private var job: Job? = null


    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // For establishBridge no request is sent, no callback fires, and the service stays bound.
        if (method.methodName == "establishBridge") return
        // Kept so the disconnect and binding-death handlers can cancel it.
        job = CoroutineScope(Dispatchers.IO).launch {
            // Stays null if the call throws, so the callback then receives null.
            var responseStr: String? = null

            try {
                val name = method.methodName
                val params = method.toJson()
                Logger.logInfo("SdkToApp", "Making req : $name", null)
                Logger.settings.info("SdkToApp", "sending constraints: $params")
                val merchantBridge = MerchantBridge.Stub.asInterface(binder)
                // context!! throws when the factory has no context; the catch below handles it and
                // the response stays null.
                responseStr = merchantBridge.sendRequest(
                    name, params, objectFactory.context!!.packageName
                )

                objectFactory.saveResponse(name, responseStr)
            } catch (e: Exception) {
                Logger.logInfo("SdkToApp", "error in communication", e)
            } finally {
                // NonCancellable lets the reply still reach the main thread after cancellation. If
                // a disconnect handler has already answered, this delivery is only logged.
                withContext(NonCancellable + Dispatchers.Main) {
                    sendResponse(responseStr)
                }
                // Unbinding here ends the connection for every method except establishBridge.
                unbindService()
            }
        }

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.logInfo("SdkToApp", "disconnected", null)
        // Only a request still in flight is failed here, since a finished job has already answered
        // through the normal path.
        if (job?.isActive == true) {
            job?.cancel()
            job = null
            sendResponse(
                JSONObject().apply {
                    put("result", false)
                    put("failureReason", FailureReason.fromCode(1))
                }.toString()
            )
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        Logger.logInfo("SdkToApp", "died", null)
        // Unlike a plain disconnect, a dead binding is unbound first.
        unbindService()
        if (job?.isActive == true) {
            job?.cancel()
            job = null
            sendResponse(
                JSONObject().apply {
                    put("result", false)
                    put("failureReason", FailureReason.fromCode(1))
                }.toString()
            )
        }
    }

    fun bindService(intent: Intent): Boolean {
        // Returns false when there is no context or the bind is refused; this object receives the
        // connection callbacks.
        return objectFactory.context?.bindService(intent, this, Context.BIND_AUTO_CREATE) ?: false
    }

    private fun unbindService() {
        // This can run twice, after the reply and again on binding death, so an exception from
        // unbinding is caught and logged.
        try {
            objectFactory.context?.unbindService(this)
        } catch (e: Exception) {
            Logger.logMessage("SdkToApp", "unable to unbind service")
        }
    }

    /**
     * Ensures that the request gets a response only once.
     */
    private fun sendResponse(response: String?) {
        if (responded.get()) {
            Logger.logInfo("SdkToApp", "response already sent, ignoring $response", null)
        } else {
            // The flag is set before the callback runs, so a re-entrant call made from inside the
            // callback is ignored.
            responded.set(true)
            requestCallback(response)
            Logger.logInfo("SdkToApp", "sending response back: $response", null)
            // A null response is reported in the event as an empty string.
            SdkApiEvents.sendEvent("APP_RESULT", mapOf("result" to (response ?: "")))
        }
    }

}
