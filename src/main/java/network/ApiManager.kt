package network

import android.os.Build
import android.os.Looper
import androidx.annotation.WorkerThread
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import vallatix.ContextHolder
import common.SdkConfig
import lorrelio.ObjectFactory
import lorrelio.ObjectFactory.Config as InitializationBundle
import logging.Logger

class ApiManager() : ObjectFactoryInitializationStrategy, ApiClient {

    @JvmField
    var objectFactory: ObjectFactory? = null

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: InitializationBundle?
    ) {
        this.objectFactory = objectFactory
        val sdkConfig = objectFactory.get(SdkConfig::class.java)
    }

    override fun isCachingAllowed(): Boolean = true

    @WorkerThread
    override fun get(
        url: String,
        body: String?,
        headers: MutableMap<String, String>,
        useCache: Boolean
    ): NetworkResponse? {
        // Network calls block, so both verbs refuse to run on the main looper thread and throw
        // instead.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        val httpRequest = buildRequest(url, false, useCache, headers, body, objectFactory)

        Logger.settings.info("APIManager", "making GET req: $url")
        val httpResponse = httpRequest.execute()
        val apiResponse = NetworkResponse(
            httpResponse.success,
            httpResponse.code,
            httpResponse.response
        )
        return apiResponse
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
        val httpRequest = buildRequest(url, true, useCache, headers, body, objectFactory)

        Logger.settings.info("APIManager", "making POST req: $url")
        val httpResponse = httpRequest.execute()
        val apiResponse = NetworkResponse(
            httpResponse.success,
            httpResponse.code,
            httpResponse.response
        )
        return apiResponse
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
            val bundle: InitializationBundle
            val request: HttpRequest
            // Device and app headers are added only when a ContextHolder can be resolved; the
            // fixed headers below are always set.
            val contextHolder: ContextHolder? = objectFactory?.get(ContextHolder::class.java)
            if(contextHolder != null) {
                var merchantAppVersion = "unknown"
                try {
                    // Lookup failures keep "unknown" rather than failing the request.
                    merchantAppVersion = contextHolder.getSafeContext().packageManager.getPackageInfo(contextHolder.getSafeContext().packageName,0).versionName!!
                } catch (_: Exception) {
                    //silently ignore
                }
                headers["X-APP-VERSION"] = merchantAppVersion

                val osVersion = ContextHolder.osVersion()
                headers["X-OS-VERSION"] = osVersion

                val model = Build.MODEL
                headers["X-DEVICE-MODEL"] = model

                val manufacturer = ContextHolder.manufacturer()
                headers["X-DEVICE-MANUFACTURER"] = manufacturer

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
                // If the package lookup fails, merchantId stays null and this throws a
                // NullPointerException.
                headers["X-MERCHANT-APP-ID"] = merchantId!!

                val sourcePlatformVersion = ContextHolder.osVersion()
                headers["X-SOURCE-PLATFORM-VERSION"] = sourcePlatformVersion

                val sdkSessionId = ObjectFactory.sessionId
                headers["X-SDK-SESSION-ID"] = sdkSessionId
            }

            // These fixed values overwrite any caller-supplied header of the same name.
            headers["Content-Type"] = "application/json"

            headers["X-CHANNEL-ID"] = "phonepe_android_sdk"

            headers["X-SOURCE-VERSION"] = "4.0.1-2237242-SNAPSHOT"

            headers["X-SOURCE"] = "sdk"

            headers["X-SOURCE-PLATFORM"] = "android"

            // A null objectFactory throws here, after the caller's headers map has already been
            // mutated.
            bundle = objectFactory!!.get(InitializationBundle::class.java)
            bundle.put("url", url)
            bundle.put("isPost", isPost)
            // The defaultCache argument is stored as "useCache"; the "defaultCache" key is always
            // false.
            bundle.put("useCache", defaultCache)
            bundle.put("defaultCache", false)
            bundle.put("headers", headers)
            bundle.put("body", body)
            request = objectFactory.get(
                HttpRequest::class.java,
                bundle
            )

            return request
        }
    }
}
