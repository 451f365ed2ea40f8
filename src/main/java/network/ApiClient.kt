/*
 * HTTP contract where get may return null, but post's non-null type always gives a
 * NetworkResponse.
 */
package network

interface ApiClient {
    fun get(url: String, body: String?, headers: MutableMap<String, String>, useCache: Boolean): NetworkResponse?

    fun post(url: String, body: String, headers: MutableMap<String, String>, isReadTimeoutRequired: Boolean): NetworkResponse
}
