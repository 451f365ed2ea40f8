package model

import json.BaseJsonObject

// The wallet app's answer to getUserMappingId.
class UserMappingResponse : BaseJsonObject()
