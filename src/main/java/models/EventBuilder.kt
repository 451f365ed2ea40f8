/*
 * Analytics event model whose addData creates eventData on first use and adds to it afterwards.
 */
package models

import json.BaseJsonObject
import org.json.JSONObject

// One analytics event: {"eventName": …, "eventData": {…}}.
class EventBuilder : BaseJsonObject() {
    fun addData(key: String, value: Any?) {
        (get<JSONObject?>("eventData") ?: JSONObject().also { put("eventData", it) }).put(key, value)
    }
}
