/*
 * Fetches the EventSender from the service locator and syncs its events, logging any exception
 * rather than letting it propagate.
 */
package lorrelio

import core.ServiceLocator
import events.EventSender
import logging.Logger

internal object EventSyncTask {
    suspend fun run() {
        try {
            Logger.logInfo("PpeInternal", "syncing events", null)
            ServiceLocator.get().get(EventSender::class.java).syncEvents()
        } catch (ex: Exception) {
            Logger.logInfo("PpeInternal", "failure in event api", ex)
        }
    }
}
