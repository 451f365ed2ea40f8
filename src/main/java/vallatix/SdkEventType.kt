package vallatix

// The sdkApiName of an SDK_API_CALLED event.
enum class SdkEventType {
    /**
     * Sent by name as sdkApiName. The tests match SDK_GET_SAVED_INSTRUMENTS literally.
     */
    INIT,
    SDK_PHONEPE_USER_ACCOUNT_INIT,
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED
}
