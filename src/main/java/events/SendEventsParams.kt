/*
 * Carries the token, raw event strings and factory for one ingestEvents call.
 */
package events

import lorrelio.ObjectFactory
import network.Credentials

class SendEventsParams(
    @JvmField val apiAuth: Credentials.TokenCredentials,
    @JvmField val events: Array<String>,
    @JvmField val objectFactory: ObjectFactory
)
