/*
 * Sends GET and POST requests through an ObjectFactory. init stores the factory. get and post
 * reject the main thread, then call buildRequest, which fills the caller's header map and a
 * factory-supplied Config bundle and asks the factory for an HttpRequest. That request runs
 * synchronously, and its success flag, code and response are copied into a NetworkResponse. init
 * must run before get or post, because buildRequest reads the stored factory.
 */
package network

import android.os.Build
import android.os.Looper
import androidx.annotation.WorkerThread
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import vallatix.ContextHolder
import lorrelio.ObjectFactory
import lorrelio.ObjectFactory.Config as InitializationBundle
import logging.Logger

class ApiManager() : ObjectFactoryInitializationStrategy, ApiClient {

    /**
     * Stays null until init sets it, and buildRequest needs it non-null.
     */
    @JvmField
    var objectFactory: ObjectFactory? = null

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: InitializationBundle?
    ) {
        this.objectFactory = objectFactory
    }

    /**
     * Tells callers that responses from this client may be cached.
     */
    override fun isCachingAllowed(): Boolean = true

    @WorkerThread
    override fun get(
        url: String,
        body: String?,
        headers: MutableMap<String, String>,
        useCache: Boolean
    ): NetworkResponse? {
        // Compares against the main looper's thread, so a call from the UI thread throws before
        // any request is built.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        // false here is buildRequest's isPost flag, which makes this a GET.
        val httpRequest = buildRequest(url, false, useCache, headers, body, objectFactory)

        Logger.settings.info("APIManager", "making GET req: $url")
        // Blocks the calling thread until the request returns.
        val httpResponse = httpRequest.execute()
        return NetworkResponse(
            httpResponse.success,
            httpResponse.code,
            httpResponse.response
        )
    }

    @WorkerThread
    override fun post(
        url: String,
        body: String,
        headers: MutableMap<String, String>,
        useCache: Boolean
    ): NetworkResponse {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        // true marks the request as a POST in the bundle.
        val httpRequest = buildRequest(url, true, useCache, headers, body, objectFactory)

        Logger.settings.info("APIManager", "making POST req: $url")
        val httpResponse = httpRequest.execute()
        return NetworkResponse(
            httpResponse.success,
            httpResponse.code,
            httpResponse.response
        )
    }

    companion object {
        @JvmStatic
        fun buildRequest(
            url: String?,
            isPost: Boolean,
            defaultCache: Boolean,
            headers: MutableMap<String, String>,
            body: String?,
            objectFactory: ObjectFactory?
        ): HttpRequest {
            // Device and app headers depend on this lookup. With no factory or no ContextHolder
            // they are skipped, and only the fixed headers further down are written.
            val contextHolder: ContextHolder? = objectFactory?.get(ContextHolder::class.java)
            if(contextHolder != null) {
                var merchantAppVersion = "unknown"
                try {
                    // Looks up the host app's own package. Any failure, including a null
                    // versionName reaching !!, is caught and leaves "unknown".
                    merchantAppVersion = contextHolder.getSafeContext().packageManager.getPackageInfo(contextHolder.getSafeContext().packageName,0).versionName!!
                } catch (_: Exception) {
                    //silently ignore
                }
                // Writes into the caller's own map, so the caller sees these entries afterwards,
                // and any header it passed under the same name is overwritten.
                headers["X-APP-VERSION"] = merchantAppVersion

                headers["X-OS-VERSION"] = ContextHolder.osVersion()

                headers["X-DEVICE-MODEL"] = Build.MODEL

                headers["X-DEVICE-MANUFACTURER"] = ContextHolder.manufacturer()

                var merchantId: String? = null
                try {
                    merchantId =
                        contextHolder.getSafeContext().packageManager.getPackageInfo(
                            contextHolder.getSafeContext().packageName,
                            0
                        ).packageName
                } catch (_: Exception) {
                    //silently ignore
                }
                headers["X-MERCHANT-APP-ID"] = merchantId!!

                headers["X-SOURCE-PLATFORM-VERSION"] = ContextHolder.osVersion()

                headers["X-SDK-SESSION-ID"] = ObjectFactory.sessionId
            }

            headers["Content-Type"] = "application/json"

            headers["X-CHANNEL-ID"] = "phonepe_android_sdk"

            headers["X-SOURCE-VERSION"] = "4.0.1-2237242-SNAPSHOT"

            headers["X-SOURCE"] = "sdk"

            headers["X-SOURCE-PLATFORM"] = "android"

            // The factory supplies the bundle and then builds the HttpRequest from it. The
            // defaultCache parameter, which holds the caller's useCache, is stored under
            // "useCache", while the "defaultCache" key is set to false.
            val bundle = objectFactory!!.get(InitializationBundle::class.java)
            bundle.put("url", url)
            bundle.put("isPost", isPost)
            bundle.put("useCache", defaultCache)
            bundle.put("defaultCache", false)
            bundle.put("headers", headers)
            bundle.put("body", body)
            return objectFactory.get(
                HttpRequest::class.java,
                bundle
            )
        }
    }
}
