/*
 * Reads a stored process id from preferences and asks EventSender whether its events exceed the
 * limit; if they do, it wipes the preferences and queues a flush event. The two try blocks are
 * separate: a failure while checking or wiping returns early so nothing is queued, while a failure
 * while queueing is only logged.
 */
package lorrelio

import core.ServiceLocator
import events.EventSender
import logging.Logger
import storage.Prefs

internal object LocalEventLimitCheck {
    // Clears locally stored events once they exceed the size limit and reports the flush.
    suspend fun check() {
        // The locator must be initialized before any get call below.
        ServiceLocator.ensureInitialized()
        try {
            val processId = ServiceLocator.get().get(Prefs::class.java).preferences().getString("1bca992e", null)
            // A missing or blank id means there is nothing to check.
            if (processId.isNullOrBlank()) {
                return
            }
            if (!ServiceLocator.get().get(EventSender::class.java).exceedsLimit(processId)) {
                return
            }
            Logger.logInfo("PpeInternal", "flushing all events", null)
            // Removes every key from these preferences and writes synchronously via commit.
            ServiceLocator.get().get(Prefs::class.java).preferences().edit().clear().commit()
        } catch (ex: Exception) {
            Logger.logInfo("PpeInternal", "failure while checking local event size limit", ex)
            return
        }
        try {
            val sender = ServiceLocator.get().get(EventSender::class.java)
            sender.enqueue(sender.createEvent("SDK_EVENTS_FLUSHED"))
        } catch (_: Exception) {
            try {
                Logger.logMessage("EventDebug", "error in send event")
            } catch (inner: Exception) {
                Logger.logInfo("PpeInternal", "failure while checking local event size limit", inner)
            }
        }
    }
}
