// Stand-in for the payment backend that the SDK calls over HTTP: a small server of its own on
// 127.0.0.1 that computes every answer from the request. Built for tests and the example only.
// Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendKt -Dexec.args=8080
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val linkedMappings = ConcurrentHashMap.newKeySet<String>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val paths = CopyOnWriteArrayList<String>()

    // Answers are held back this long, to play a slow backend.
    @Volatile
    var delayMillis = 0L

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            Thread.sleep(delayMillis)
            val (status, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to JSONObject().put("error", "BAD_REQUEST").put("message", e.message)
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        paths.add(path)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        if (path == "/link") {
            linkedMappings.add(JSONObject(exchange.requestBody.bufferedReader().readText()).getString("mappingId"))
            return 200 to JSONObject().put("linked", true)
        }
        if (path == EVENTS_PATH && exchange.requestMethod == "GET") {
            return 200 to JSONObject().put("events", JSONArray(events))
        }
        if (auth.isNullOrBlank()) return 401 to JSONObject().put("error", "UNAUTHORIZED")
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        if (path == EVENTS_PATH) {
            val batch = request.getJSONArray("events")
            for (i in 0 until batch.length()) events.add(batch.getJSONObject(i))
            return 200 to JSONObject().put("received", batch.length())
        }
        val token = Regex("^(O-)?Bearer (.+)$").find(auth)?.groupValues?.get(2)
            ?: return 401 to JSONObject().put("error", "UNAUTHORIZED")
        val api = Regex("^/apis/(pg|b2b-pg|pg-sandbox)/payments/v2/sdk/(saved-instruments|pay)$").find(path)
            ?: return 404 to JSONObject().put("error", "NOT_FOUND")
        val sandbox = api.groupValues[1] == "pg-sandbox"
        return if (api.groupValues[2] == "pay") pay(request, token) else savedInstruments(request, token, sandbox)
    }

    private fun savedInstruments(request: JSONObject, token: String, sandbox: Boolean): Pair<Int, Any> {
        val mappingId = request.getString("mappingId")
        if (mappingId !in linkedMappings) {
            val scheme = if (sandbox) "ppesim" else "ppe"
            return 200 to JSONObject().put("type", "CONSENT_NOT_GRANTED")
                .put("intentUrl", "$scheme://linkinstruments?mappingId=$mappingId&token=$token")
        }
        val accountId = "acc-" + Integer.toHexString(mappingId.hashCode())
        val instruments = JSONArray()
            .put(instrument("UPI_ACCOUNT", "Bank account", accountId, true, 1))
            .put(instrument("ONE_CLICK_PAY", "One-click pay", null, false, 2))
        return 200 to JSONObject().put("type", "SAVED_INSTRUMENTS").put("instrumentList", instruments)
            .put("ocpCheckData", JSONObject().put("amountToCheck", 10000).put("subEntityId", "sub-$mappingId"))
    }

    private fun instrument(type: String, title: String, accountId: String?, available: Boolean, priority: Int) =
        JSONObject().put("type", type).put("title", title).put("subTitle", accountId).put("logoUrl", "$url/logo/$type.png")
            .put("accountId", accountId).put("isAvailable", available).put("priority", priority)

    private fun pay(request: JSONObject, token: String): Pair<Int, Any> {
        val mode = request.getJSONObject("paymentMode")
        val reference = Integer.toHexString((token + mode).hashCode())
        val intentUrl = when (mode.getString("type")) {
            "UPI_INTENT" -> "upi://pay?tr=$reference&app=${mode.getString("targetApp")}"
            "PPE_INTENT" -> "ppe://pay?tr=$reference" + when {
                mode.optBoolean("oneClickPay") -> "&instrument=ONE_CLICK_PAY"
                mode.has("instrumentConstraints") ->
                    "&account=" + mode.getJSONArray("instrumentConstraints").getJSONObject(0).getString("encryptedAccountId")
                else -> ""
            }
            else -> return 400 to JSONObject().put("error", "UNKNOWN_PAYMENT_MODE").put("type", mode.getString("type"))
        }
        return 200 to JSONObject().put("intentUrl", intentUrl)
    }

    companion object {
        const val EVENTS_PATH = "/apis/pg-ingestion/client/v1/events/batch"
    }
}

fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toInt() ?: 8080)
    println("backend stand-in listening on ${backend.url}")
}
