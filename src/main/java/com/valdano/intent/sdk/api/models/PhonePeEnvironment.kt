package com.valdano.intent.sdk.api.models

import com.valdano.intent.sdk.api.MerchantAPI

/**
 * SANDBOX and STAGE_SIMULATOR are the simulator environments: no wallet-app communication and
 * ppesim:// consent URLs.
 */
@MerchantAPI
enum class PhonePeEnvironment {
    /**
     * The default wherever no environment is stored, as in Utils.
     */
    RELEASE,
    SANDBOX,
    STAGE,
    STAGE_SIMULATOR
}
