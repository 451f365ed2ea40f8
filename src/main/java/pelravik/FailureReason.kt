package pelravik

// Why a bridge request got no answer from the wallet app.
enum class FailureReason(val code: Int) {
    SERVICE_DISCONNECTED(1);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): FailureReason? = entries.firstOrNull { it.code == code }
    }
}
