/*
 * Base model that wraps one JSONObject and offers get, put and string output over it, which
 * subclasses such as SavedInstrument read from. isCachingAllowed is false, so the factory builds a
 * new instance each time, and fromJsonString then swaps in the parsed JSON. init only stores the
 * factory, so objectFactory is set only on instances a factory created.
 */
package json

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import lorrelio.ObjectFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the SDK's JSON-backed models; toString() gives the model's JSON.
 */
open class BaseJsonObject : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory
    /**
     * fromJsonString replaces this whole object, and get and put always act on the current one.
     */
    private var jsonObject = JSONObject()

    override fun init(objectFactory: ObjectFactory, arguments: ObjectFactory.Config?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = false

    // A missing key or a JSON null gives null.
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = (if (jsonObject.isNull(key)) null else jsonObject.opt(key)) as T

    fun put(key: String, value: Any?) {
        jsonObject.put(key, value)
    }

    fun toJsonObject(): JSONObject = jsonObject

    fun toJsonString(): String = jsonObject.toString()

    override fun toString(): String = toJsonString()

    companion object {
        /**
         * A null or malformed string gives an empty model.
         */
        @JvmStatic
        fun <T : BaseJsonObject> fromJsonString(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T =
            objectFactory.get(cls).apply {
                jsonObject = try {
                    JSONObject(json ?: "")
                } catch (e: JSONException) {
                    JSONObject()
                }
            }

        @JvmStatic
        fun get(array: JSONArray, index: Int): JSONObject? = array.optJSONObject(index)
    }
}
