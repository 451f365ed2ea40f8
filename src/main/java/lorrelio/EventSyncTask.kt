package lorrelio

import jmjou.Logger

internal object EventSyncTask {
    suspend fun run() {
        try {
            Logger.logInfo("PpeInternal", "syncing events", null)
            // Any exception from syncing is logged and swallowed, so callers never see sync
            // failures.
            ServiceHub.services().get(EventSender::class.java).syncEvents()
        } catch (ex: Exception) {
            Logger.logInfo("PpeInternal", "failure in event api", ex)
        }
    }
}
