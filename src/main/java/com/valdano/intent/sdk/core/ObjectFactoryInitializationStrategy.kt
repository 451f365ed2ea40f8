/*
 * Contract for setting up an ObjectFactory from an optional config and reporting whether caching
 * is allowed.
 */
package com.valdano.intent.sdk.core

import lorrelio.ObjectFactory

interface ObjectFactoryInitializationStrategy {
    fun init(objectFactory: ObjectFactory,arguments: ObjectFactory.Config?)
    fun isCachingAllowed(): Boolean
}
