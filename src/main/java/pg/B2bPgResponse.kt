package pg

import json.BaseJsonObject

// The payment call's answer.
class B2bPgResponse : BaseJsonObject()
