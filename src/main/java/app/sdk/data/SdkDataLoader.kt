/*
 * Each getter pulls a nested JSON section from this object and re-parses it through fromJsonString
 * into a typed model.
 */
package app.sdk.data

import instruments.SavedInstrument
import json.BaseJsonObject
import org.json.JSONObject

class SdkDataLoader : BaseJsonObject() {
    var savedInstruments: ArrayList<SavedInstrument>? = null

    fun loadSdkData(): SdkData {
        // If "dataForSdk" is missing, a fresh SdkData is used and its string form is parsed
        // instead.
        val dataJson = get("dataForSdk") as JSONObject? ?: SdkData()
        return fromJsonString(dataJson.toString(), objectFactory, SdkData::class.java)
    }

    // An answer without "ocpCheckData" gives an empty model.
    fun getOcpCheckData(): BaseJsonObject =
        fromJsonString((get("ocpCheckData") as JSONObject? ?: JSONObject()).toString(), objectFactory, BaseJsonObject::class.java)
}
