/*
 * Builds events, posts them in batches to a host chosen by the configured environment, and keeps
 * failed batches in shared preferences. send posts at once, enqueue only stores, and syncEvents
 * drains the stored events back through sendEvents. sendEvents needs a non-blank token before
 * ingestEvents rebuilds each event, adds the SDK context and posts. Stored events live in one
 * preferences string joined by "@%#", and both draining and appending lock on this object.
 */
package events

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ServiceLocator
import lorrelio.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import lorrelio.EventSyncTask
import models.EventBuilder
import models.JsonPayload
import models.SdkContext
import network.ApiManager
import network.ApiClient
import network.ApiConstants
import network.Credentials
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import storage.Prefs

@Suppress("UNCHECKED_CAST")
object EventSender {
    // Stored events past this many characters are flushed by LocalEventLimitCheck.
    private const val MAX_STORED_EVENTS_LENGTH = 256 * 1024

    /**
     * Returns the builder from the factory with eventName already set; send and enqueue later
     * serialize it with toJsonString.
     */
    fun createEvent(eventName: String): EventBuilder =
        ServiceLocator.get().get(EventBuilder::class.java).apply { put("eventName", eventName) }

    // Posts the event now, as a batch of one.
    fun send(event: EventBuilder) {
        // Each call makes a new scope and keeps no job, so the caller neither waits for the post
        // nor sees its outcome.
        CoroutineScope(Dispatchers.IO).launch { sendEvents(event.objectFactory, arrayOf(event.toJsonString())) }
    }

    // Keeps the event for the next sync.
    fun enqueue(event: EventBuilder) {
        storeEvents(event.objectFactory, arrayOf(event.toJsonString()))
    }

    suspend fun syncEvents() {
        val objectFactory = ServiceLocator.get()
        val prefs: Prefs = objectFactory.get(Prefs::class.java)
        // Reading and removing share the lock used by storeEvents, so an event appended between
        // them is not erased unsent; commit writes synchronously before the lock is released.
        val storedEvents = synchronized(this) {
            prefs.preferences().getString("1bca992e", null).also { prefs.preferences().edit().remove("1bca992e").commit() }
        }
        // The drained string is split back on the separator, so "A@%#B" becomes two events; a
        // failed post stores them again.
        if (!storedEvents.isNullOrBlank()) {
            sendEvents(objectFactory, storedEvents.split("@%#").toTypedArray())
        }
    }

    /**
     * Counts characters, not bytes: a string of 262145 characters exceeds the 256 * 1024 limit.
     */
    fun exceedsLimit(storedEvents: String): Boolean = storedEvents.length > MAX_STORED_EVENTS_LENGTH


    suspend fun sendEvents(objectFactory: ObjectFactory, events: Array<String>) {
        ServiceLocator.ensureInitialized()
        val merchantAuthToken = ObjectFactory.get("KEY_PRIMER_TOKEN") as String?
        val apiAuth =
            if (merchantAuthToken.isNullOrBlank()) null else Credentials.TokenCredentials(
                merchantAuthToken
            )
        // Without a non-blank token the batch is only logged, neither posted nor stored.
        if (apiAuth == null) {
            Logger.logInfo("EventApi","cannot send events")
        }
        else{
            ingestEvents(objectFactory, apiAuth, events)
        }
    }

    suspend fun ingestEvents(
        objectFactory: ObjectFactory,
        apiAuth: Credentials.TokenCredentials,
        events: Array<String>
    ) {
        val params = SendEventsParams(apiAuth, events, objectFactory)

        val apiClient: ApiClient =
            params.objectFactory.get(ApiManager::class.java)

        val environment: PhonePeEnvironment =
            ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE

        // A missing environment defaults to RELEASE, which, like any value not listed, selects the
        // production host.
        val envHostUrl: String = when (environment) {
            PhonePeEnvironment.SANDBOX -> ApiConstants.ApiUrls.SIMULATOR_UAT.url
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiConstants.ApiUrls.SIMULATOR_STAGE.url
            PhonePeEnvironment.STAGE -> ApiConstants.ApiUrls.API_STAGE.url
            else -> ApiConstants.ApiUrls.API_PRODUCTION.url
        }
        val eventIngestionUrl =
            envHostUrl + "/apis/pg-ingestion" + "/client/v1/events/batch"

        // Only eventName and the eventData entries are carried into the builder; on invalid JSON
        // the exception is logged and the builder is still added with whatever was put before the
        // failure.
        val eventObjectArray = params.events.map { event ->
            val eventBuilder: EventBuilder =
                params.objectFactory.get(EventBuilder::class.java)

            try {
                val json = JSONObject(event)
                val eventName: String? =
                    if (json.isNull("eventName")) null else json.getString("eventName")
                eventBuilder.put("eventName", eventName)
                val eventDataJSONObject: JSONObject? = if (json.isNull("eventData")) null else json.getJSONObject("eventData")
                if (eventDataJSONObject != null) for (key in eventDataJSONObject.keys()) {
                    // Only add non-null data
                    if (eventDataJSONObject.opt(key) != null) {
                        eventBuilder.addData(key, eventDataJSONObject.opt(key))
                    }
                }
            } catch (e: JSONException) {
                Logger.logMessage("Event", String.format("JSONException caught, message = {%s}", e.message))
            }

            eventBuilder.toJsonObject()
        }

        // The list prints as bracketed, comma-separated JSON objects and is reparsed into a
        // JSONArray; if that fails, events is null and the payload is still built and posted.
        val eventsJsonString = eventObjectArray.toString()
        val events: JSONArray? = try {
            JSONArray(eventsJsonString)
        } catch (e: JSONException) {
            Logger.logMessage(
                "ObjectFactory",
                String.format("JSONException with msg = {%s} for the key {%s}", e.message, eventsJsonString)
            )
            null
        }

        val payload = params.objectFactory.get(JsonPayload::class.java)
        payload.put("events", events)
        val sdkContextModel = params.objectFactory.get(SdkContext::class.java)
        val sdkObject = sdkContextModel.toJsonObject()
        payload.put("sdkContext", sdkObject)
        val payloadString = payload.toJsonString().replace("\n", "")

        val headers = mutableMapOf(
            "Authorization" to params.apiAuth.token,
        )

        val apiResponse =
            apiClient.post(eventIngestionUrl, payloadString, headers, isReadTimeoutRequired = false)

        if (apiResponse.isSuccess) {
            Logger.logInfo("EventApi", "events ingested")
            // The backend is reachable again: send the events kept from failed posts.
            EventSyncTask.run()
        } else {
            // If failed, store the events in the preferences
            Logger.logInfo("EventApi", "Failed to inject event")
            // The original strings, not the rebuilt objects, are appended back, so the next
            // syncEvents retries them unchanged.
            storeEvents(params.objectFactory, params.events)
        }
    }

    /**
     * With "A" stored and events ["B", "C"], the stored value becomes "A@%#B@%#C"; with nothing
     * stored it is "B@%#C".
     */
    private fun storeEvents(objectFactory: ObjectFactory, events: Array<String>) = synchronized(this) {
        val prefs: Prefs = objectFactory.get(Prefs::class.java)
        var newEvents = events.joinToString("@%#")
        val existingEvents = prefs.preferences().getString("1bca992e", null)
        if (existingEvents != null) {
            newEvents = "$existingEvents@%#$newEvents"
        }
        prefs.putValue("1bca992e", newEvents)
    }
}
