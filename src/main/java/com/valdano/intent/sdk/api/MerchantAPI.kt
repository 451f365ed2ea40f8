package com.valdano.intent.sdk.api

/**
 * Marks the classes and calls that a merchant's app may use.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI
