package payload

import json.BaseJsonObject

// Body of the payment call.
class B2BPGV2Request : BaseJsonObject()
