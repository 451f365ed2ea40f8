package common

// The SDK's build-time configuration; ApiManager fetches it when it is created.
class SdkConfig
