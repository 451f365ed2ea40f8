package models

import json.BaseJsonObject

// Body of an events batch.
class JsonPayload : BaseJsonObject()
