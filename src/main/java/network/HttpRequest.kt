/*
 * Makes a single HTTP call configured by the factory. init copies the url, POST flag, headers and
 * body out of the Config, and execute sends them over HttpURLConnection. A missing Config entry
 * falls back to GET, no headers or no body. Caching is off, so each factory get yields a fresh
 * request with its own settings.
 */
package network

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import lorrelio.ObjectFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One HTTP call, made by the object factory from the Config that ApiManager.buildRequest fills.
 */
class HttpRequest : ObjectFactoryInitializationStrategy {
    private var url: String? = null
    private var isPost = false
    private var headers: Map<String, String> = emptyMap()
    private var body: String? = null

    data class Response(val code: Int, val response: String?, val success: Boolean)

    override fun init(objectFactory: ObjectFactory, arguments: ObjectFactory.Config?) {
        url = arguments?.get("url")
        isPost = arguments?.get<Boolean>("isPost") ?: false
        headers = arguments?.get("headers") ?: emptyMap()
        body = arguments?.get("body")
    }

    override fun isCachingAllowed(): Boolean = false

    // A failed connection gives code -1 and no body.
    fun execute(): Response {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = if (isPost) "POST" else "GET"
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // The body is written only for POST, so a GET never sends one even when the Config
            // holds it.
            if (isPost && body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body!!.toByteArray()) }
            }
            val code = connection.responseCode
            // Any code outside 200..299 reads errorStream, which may be null. The response can
            // then be null while code keeps the server's value, e.g. 404.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }
            connection.disconnect()
            Response(code, response, code in 200..299)
        } catch (e: IOException) {
            Response(-1, null, false)
        }
    }
}
