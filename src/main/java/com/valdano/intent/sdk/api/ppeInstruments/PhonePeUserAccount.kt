package com.valdano.intent.sdk.api.ppeInstruments

import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import jmjou.Logger
import app.sdk.request.B2bPgV2RequestInternal

internal class PhonePeUserAccount {
    private fun b2bApiCall(
        request: TransactionRequest,
        scope: CoroutineScope
    ) {
        // The coroutine is launched in the caller's scope, so cancelling that scope cancels the
        // pending API call and skips both handlers.
        scope.launch {
            val api = B2bPgV2RequestInternal(
                token = request.getToken(),
                payload = request.getPaymentMode().getJsonRepresentation().toString(),
                type = request.getPaymentMode().getType().name,
                headers = request.headers
            )
            // The API call runs in this coroutine's own scope
            val response = startApiCallAsync(api = api, this).await()
            // Only the success flag picks the branch; on failure the response code and payload go
            // to the failure handler unchanged.
            if (response.isSuccess) {
                Logger.logInfo("PhonePeUserAccount", "api call success", null)
                handleB2BAPISuccess(response.payload, request)
            } else {
                Logger.logInfo("PhonePeUserAccount", "api call failure", null)
                handleB2BAPIFailure(
                    response.responseCode,
                    response.payload
                )
            }
        }
    }

}
