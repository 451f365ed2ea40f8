// Stand-in for the wallet app under Robolectric: its bridge service (aidl.MerchantBridge), an
// installed package whose activity handles the consent URLs, and its consent screen. Built for
// tests and the example only.
package stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import aidl.MerchantBridge
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class WalletApp(private val backend: Backend) : MerchantBridge.Stub() {
    enum class Choice { APPROVE, DECLINE, CANCEL }

    val requests = mutableListOf<String>()

    override fun sendRequest(name: String, params: String, packageName: String): String {
        requests.add(name)
        val constraints = JSONObject(params)
        return when (name) {
            // The same merchant app and merchant always get the same user mapping.
            "getUserMappingId" -> JSONObject().put("mappingId",
                "map-" + Integer.toHexString((packageName + constraints.getString("merchantId")).hashCode()))
            // Bit 4 of "response": one-click pay can cover the amount (up to 1000.00).
            "oneClickPayment" -> JSONObject().put("response",
                if (constraints.getLong("requiredAmountInPaise") <= 100000) 6 else 2)
            else -> JSONObject().put("result", false)
        }.toString()
    }

    // Installs the wallet package: its consent activity and its bridge service.
    fun install(application: Application, packageName: String) {
        val activity = ComponentName(packageName, "$packageName.ConsentActivity")
        val packageManager = shadowOf(application.packageManager)
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("ppe")
            addDataScheme("ppesim")
        })
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(packageName, "$packageName.BridgeService"), this)
    }

    // The consent screen: for the launched intent and the user's choice, the result code and data.
    fun consent(launched: Intent, choice: Choice): Pair<Int, Intent?> {
        if (choice == Choice.CANCEL) return Activity.RESULT_CANCELED to null
        if (choice == Choice.APPROVE) {
            val connection = URL(backend.url + "/link").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use {
                it.write(JSONObject().put("mappingId", launched.data!!.getQueryParameter("mappingId")).toString().toByteArray())
            }
            check(connection.responseCode == 200)
        }
        return Activity.RESULT_OK to Intent().putExtra("Status", if (choice == Choice.APPROVE) "SUCCESS" else "DECLINED")
    }
}
