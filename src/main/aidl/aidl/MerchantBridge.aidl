package aidl;

// The wallet app's bridge service: one call a request, answered with a JSON string.
interface MerchantBridge {
    String sendRequest(String name, String params, String packageName);
}
