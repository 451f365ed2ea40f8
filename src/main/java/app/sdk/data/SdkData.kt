package app.sdk.data

import json.BaseJsonObject

// The dataForSdk part of an answer.
class SdkData : BaseJsonObject()
