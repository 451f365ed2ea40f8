package app.sdk.data

import json.BaseJsonObject

// Body of the saved-instruments call.
class GetInstrumentsRequest : BaseJsonObject()
