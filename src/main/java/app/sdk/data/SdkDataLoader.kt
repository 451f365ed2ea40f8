package app.sdk.data

import json.BaseJsonObject
import json.JsonObjectBuilder
import org.json.JSONObject

class SdkDataLoader : BaseJsonObject() {
    lateinit var dataList: ArrayList<Any>

    fun loadSdkData(): SdkData {
        // If "dataForSdk" is absent, an empty SdkData is serialized instead, so parsing always has
        // input.
        val dataJson = get("dataForSdk") as JSONObject? ?: SdkData()
        return JsonObjectBuilder.fromJsonString(dataJson.toString(), objectFactory, SdkData::class.java) as SdkData
    }
}
