package lorrelio

import android.content.Context
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlinx.parcelize.Parcelize
import java.util.Collections
import java.util.UUID

/**
 * Creates the SDK's objects and keeps the values of the current SDK session. Objects whose
 * isCachingAllowed() is true, and values put by key, live in the shared objectCache, so a factory
 * restored from a Parcel sees the same objects as the one it was saved from.
 */
@Parcelize
class ObjectFactory() : Parcelable {

    /**
     * The context is static, so the one given last serves every factory.
     */
    constructor(context: Context) : this() {
        ObjectFactory.context = context
    }

    /**
     * Read from the companion, so a factory restored from a Parcel still has it.
     */
    val context: Context?
        get() = ObjectFactory.context

    fun <T> get(cls: Class<T>): T = get(cls, null)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(cls: Class<T>, config: Config?): T {
        // A cached object wins over creating a new one. The cache is keyed by class name.
        objectCache.objects[cls.name]?.let { return it as T }
        // A Kotlin object is handed out as its single instance.
        val instance = try {
            // getField finds only public fields. Without INSTANCE the no-arg constructor is used,
            // which throws if there is none.
            cls.getField("INSTANCE").get(null) as T
        } catch (e: NoSuchFieldException) {
            cls.getDeclaredConstructor().newInstance()
        }
        // Only initialised objects can be cached. All others are created fresh on each call.
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, config)
            if (instance.isCachingAllowed()) {
                objectCache.objects[cls.name] = instance
            }
        }
        return instance
    }

    fun saveResponse(name: String, response: String?) {
        // Stored in the shared cache under name, in the same map as the cached objects.
        put(name, response)
    }

    /**
     * Arguments handed to an object that the factory creates.
     */
    class Config {
        private val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            values[key] = value
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String): T? = values[key] as T?
    }

    class ObjectCache {
        /**
         * Synchronised so that single puts and gets from several threads keep the map consistent.
         */
        val objects: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    companion object {
        const val simulatorMappingId = "SIMULATOR_MAPPING_ID"

        var context: Context? = null

        @JvmField
        val objectCache = ObjectCache()

        @JvmField
        val sessionId: String = UUID.randomUUID().toString()

        @JvmStatic
        fun put(key: String, value: Any?) {
            objectCache.objects[key] = value
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String): T? = objectCache.objects[key] as T?
    }
}
