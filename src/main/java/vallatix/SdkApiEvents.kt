/*
 * Reports SDK API usage as analytics events. sendApiEvent puts the event type's name under
 * "sdkApiName" and sends it as SDK_API_CALLED. sendEvent gets the EventSender from the
 * ServiceLocator, copies each attribute onto a new event, then sends it.
 */
package vallatix

import events.EventSender
import core.ServiceLocator
import logging.Logger

object SdkApiEvents {

    @JvmStatic
    fun trackUserAccountInit() {
        sendApiEvent(SdkEventType.SDK_PHONEPE_USER_ACCOUNT_INIT, null)
    }

    // Generic tracking for all API types
    @JvmStatic
    fun sendApiEvent(sdkApiName: SdkEventType, metadata: Map<String, String>?) {
        val eventMetadata = mutableMapOf<String, String>(
            "sdkApiName" to sdkApiName.name
        )

        // Add any additional metadata
        if (!metadata.isNullOrEmpty()) {
            // Caller metadata is added last, so an "sdkApiName" key in it replaces the event type
            // name.
            eventMetadata.putAll(metadata)
        }

        sendEvent("SDK_API_CALLED", eventMetadata)
    }

    @JvmStatic
    fun sendEvent(eventName: String, attributes: Map<String, String>?) {
        // Exceptions from the lookup, building or sending are caught and logged, so they don't
        // reach the caller.
        try {
            val eventSender: EventSender = ServiceLocator.get().get(EventSender::class.java)
            val eventBuilder = eventSender.createEvent(eventName)
            attributes?.forEach { (key, value) ->
                eventBuilder.addData(key, value)
            }
            eventSender.send(eventBuilder)
        } catch (e: Exception) {
            Logger.settings.error("EventDebug", "error in send event")
        }
    }
}
