package instruments

import json.BaseJsonObject

// One entry of the saved-instruments answer's instrumentList.
class SavedInstrument : BaseJsonObject() {
    /**
     * A missing key gives false.
     */
    fun isAvailable(): Boolean = toJsonObject().optBoolean("isAvailable")
}
