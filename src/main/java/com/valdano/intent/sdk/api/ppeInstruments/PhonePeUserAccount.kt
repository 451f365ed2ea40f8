/*
 * Drives a merchant flow that fetches a user's saved payment instruments, gets linking consent
 * through an external app, and starts B2B payment calls. getUserInstruments runs ordered
 * pre-checks. It then uses the activity's lifecycleScope to get a mapping id and call the
 * instruments API under a timeout. The response goes either to a show-link-button callback,
 * keeping intentUrl, or to instrument processing. linkPhonePe launches that URL through the
 * launcher registered in init, and a SUCCESS status in the result refetches instruments with the
 * stored token. objectFactory must be set by getUserInstruments or onRestoreInstanceState before
 * the other entry points use it.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import lorrelio.ObjectFactory
import core.ServiceLocator
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.Deferred
import logging.Logger
import model.ConfigManager
import json.BaseJsonObject
import model.UserMappingResponse
import network.NetworkResponse
import vallatix.SdkApiEvents
import vallatix.SdkEventType
import common.Utils
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import pelravik.BridgeMethod
import app.payment.requests.pgPaymentCall
import app.payment.requests.getInstrumentsCall
import instruments.ResponseType
import instruments.SavedInstrument
import app.sdk.data.SdkDataLoader
import app.sdk.request.B2bPgV2RequestInternal
import pg.B2bPgResponse
import app.sdk.response.PaymentResult
import app.sdk.init.SdkInitializer

/**
 * Must be constructed while the activity can still register for results, because init calls
 * registerForActivityResult, which AndroidX rejects once the activity is STARTED.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    activity: WeakReference<AppCompatActivity>,
    merchantId: String,
    phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE
) {
    /**
     * Held weakly, so every runOnUiThread callback and lifecycleScope launch below is skipped
     * without notice once the activity has been collected.
     */
    private val activityRef: WeakReference<AppCompatActivity> = activity
    /**
     * Set by getUserInstruments or onRestoreInstanceState. linkPhonePe, isInvalidConsentUrl and
     * the B2B success path read it and throw UninitializedPropertyAccessException if neither ran
     * first.
     */
    internal lateinit var objectFactory: ObjectFactory
    /**
     * True from a consent launch until its result arrives, and linkPhonePe refuses a second launch
     * while it is set. It is carried across recreation by the saved instance state.
     */
    private val intentLaunched: AtomicBoolean = AtomicBoolean(false)
    /**
     * Token from the last getUserInstruments call, reused to refetch instruments once consent
     * succeeds.
     */
    var token: String = ""
    /**
     * Consent URL from the last CONSENT_NOT_GRANTED response. While it is empty, linkPhonePe hides
     * the link button.
     */
    var intentUrl : String = ""
    /**
     * Null when the activity was already gone at construction; in that case linkPhonePe's launch
     * call does nothing.
     */
    private val resultLauncher: ActivityResultLauncher<Intent>?

    init {
        resultLauncher = activity.get()?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleActivityResult(result)
        }
        activity.get()?.applicationContext?.let { applicationContext ->
            SdkInitializer.initialize(applicationContext, merchantId, phonePeEnvironment)
        }
        SdkApiEvents.trackUserAccountInit()
    }

    /**
     * Clears the launch flag first, so a new link attempt is possible whatever the outcome.
     * RESULT_OK with Status "SUCCESS" notifies consent and refetches instruments. RESULT_OK with
     * any other or missing Status hides the link button as CONSENT_LIMIT_BREACHED. Any other
     * result code reports consent not given.
     */
    private fun handleActivityResult(result: ActivityResult) {
        intentLaunched.set(false)
        Logger.logMessage("PhonePeUserAccount", "got result from ppe app", null)

        SdkApiEvents.sendEvent(
            eventName = "PHONEPE_APP_RETURNED_RESULT",
            attributes = mutableMapOf(
                "resultCodeStr" to result.resultCode.toString(),
                "resultData" to (result.data?.extras?.getString("Status") ?: "")
            )
        )
        if (result.resultCode == Activity.RESULT_OK) {
            val code = result.data?.extras?.getString("Status") ?: ""
            if(code == "SUCCESS") {
                SdkApiEvents.sendEvent(
                    eventName = "SDK_MERCHANT_CALLBACK_SENT",
                    attributes = mutableMapOf(
                        "merchantCallbackName" to "ON_CONSENT_GIVEN"
                    )
                )
                activityRef.get()?.runOnUiThread(::notifyConsentGiven)
                // Refetches with the stored token, and the outcome reaches the merchant through
                // onInstrumentsReady.
                getUserInstruments(token)
            } else{
                sendHideLinkButton(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            activityRef.get()?.runOnUiThread(::notifyConsentNotGiven)
        }
    }

    private fun notifyConsentGiven() {
        callback.onConsentGiven()
    }

    private fun notifyConsentNotGiven() {
        SdkApiEvents.sendEvent(
            eventName = "SDK_MERCHANT_CALLBACK_SENT",
            attributes = mutableMapOf(
                "merchantCallbackName" to "ON_CONSENT_NOT_GIVEN"
            )
        )
        callback.onConsentNotGiven()
    }

    private fun notifyInstrumentsReady(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>?,
        additionalInfo: String?
    ) {
        callback.onInstrumentsReady(resultCode, instruments,additionalInfo)
    }

    private fun notifyHideLinkButton(linkButtonHideReason: LinkButtonHideReason) {
        callback.hideLinkButton(linkButtonHideReason)
    }

    private fun notifyShowLinkButton() {
        callback.showLinkButton()
    }

    /**
     * When ServiceLocator.isReady is true, it returns the fixed ObjectFactory.simulatorMappingId
     * without app communication. Otherwise it parses the bridge's UserMappingMethod result as a
     * UserMappingResponse and reads mappingId. The caller reports a null or blank value as
     * APP_COMM_FAILED.
     */
    private suspend fun getUserMappingId(): String? {
        if (ServiceLocator.isReady(objectFactory)) {
            return ObjectFactory.simulatorMappingId
        }
        val resultString = ServiceLocator.checkAppComm(
            objectFactory,
            BridgeMethod.UserMappingMethod(objectFactory)
        )
        val mappingResponse = BaseJsonObject.fromJsonString(resultString, objectFactory, UserMappingResponse::class.java)
        return mappingResponse.get<String>("mappingId")
    }

    private suspend fun startGetInstrumentsApiCall(userMappingId: String) : NetworkResponse? {
        // Timeout in milliseconds, as withTimeoutOrNull expects, read from config key
        // payment_options_api_timeout with 3000 when unset.
        val paymentOptionsApiTimeout = objectFactory.get(ConfigManager::class.java)
            .preferences.get()
            .getInt("payment_options_api_timeout",3000)
        // Returns null when the call does not finish in time. The caller treats null as
        // API_TIME_OUT. The blocking call runs outside this scope, so the timeout need not wait for it.
        return withTimeoutOrNull(paymentOptionsApiTimeout.toLong()) {
            CoroutineScope(Dispatchers.IO).async { getInstrumentsCall(userMappingId) }.await()
        }
    }

    /**
     * Maps the response's type field to a ResponseType, and a missing field (read as "") or
     * unknown name falls to INVALID through valueOf's IllegalArgumentException. The returned
     * status feeds SAVED_INSTRUMENTS_API_CALL_RESULT. It is "SUCCESS" for any recognized type,
     * even if the consent URL later fails validation. For INVALID it is "FAILED" with
     * INVALID_API_RESPONSE, so code 200 and body {} give additional info "200, {}".
     */
    private suspend fun handleApiResponse(response : SdkDataLoader, networkResponse: NetworkResponse) : String {
        val responseType: String = response.get<String>("type") ?: ""
        val typeEnum = try {
            ResponseType.valueOf(responseType)
        } catch (e: IllegalArgumentException) {
            ResponseType.INVALID
        }
        return when (typeEnum) {
            ResponseType.CONSENT_NOT_GRANTED -> {
                handleConsentNotGranted(response,networkResponse)
                "SUCCESS"
            }
            ResponseType.SAVED_INSTRUMENTS -> {
                processSavedInstruments(response)
                "SUCCESS"
            }
            ResponseType.INVALID -> {
                Logger.logMessage("PhonePeUserAccount", "unexpected type in response", null)
                sendInstrumentsReady(InstrumentsResultCode.INVALID_API_RESPONSE,null, networkResponse.responseCode.toString() + ", " + networkResponse.body)
                "FAILED"
            }
        }
    }

    /**
     * Runs pgPaymentCall as a child of the given scope, so cancelling that scope, such as
     * lifecycleScope on destroy, cancels the deferred too.
     */
    private fun startApiCallAsync(requestInternal: B2bPgV2RequestInternal, scope: CoroutineScope): Deferred<NetworkResponse> =
        scope.async { pgPaymentCall(requestInternal) }

    /**
     * Builds the internal request from the TransactionRequest in the caller's scope and
     * dispatcher. Any successful response goes to handleB2BAPISuccess, with a null body passed as
     * an empty string; anything else goes to handleB2BAPIFailure.
     */
    private fun b2bApiCall(
        request: TransactionRequest,
        scope: CoroutineScope
    ) {
        scope.launch {
            val api = B2bPgV2RequestInternal(
                token = request.token,
                paymentModeJsonString = request.paymentMode.getJsonRepresentation().toString(),
                paymentModeType = request.paymentMode.type.name,
                headers = request.headers
            )
            // The API call runs in this coroutine's own scope
            val response = startApiCallAsync(requestInternal = api, this).await()
            if (response.isSuccess) {
                Logger.logInfo("PhonePeUserAccount", "api call success", null)
                handleB2BAPISuccess(response.body.orEmpty(), request)
            } else {
                Logger.logInfo("PhonePeUserAccount", "api call failure", null)
                handleB2BAPIFailure(
                    response.responseCode,
                    response.body
                )
            }
        }
    }

    /**
     * A non-blank intentUrl in the parsed body yields IntentResponse. Its package is the mode's
     * own targetApp for UpiIntentPaymentMode and Utils.getPhonePePackageName for
     * PpeIntentPaymentMode. A missing or blank intentUrl yields RequestParseErrorResponse carrying
     * the raw body. The success event is sent in both cases.
     */
    private fun handleB2BAPISuccess(result: String, request: TransactionRequest) {
        val paymentResponse = BaseJsonObject.fromJsonString(result, objectFactory, B2bPgResponse::class.java)
        paymentResponse.let { r ->
            val intentUrl = r.get<String>("intentUrl")
            if (!intentUrl.isNullOrBlank()) {
                val targetApp: String = when (request.paymentMode) {
                    is UpiIntentPaymentMode -> request.paymentMode.targetApp
                    is PpeIntentPaymentMode -> {
                        Utils.getPhonePePackageName(objectFactory)
                    }
                }
                notifyB2BResult(PaymentResult.IntentResponse(intentUrl, targetApp))
            } else {
                notifyB2BResult(PaymentResult.RequestParseErrorResponse(result))
            }
        }

        SdkApiEvents.sendEvent(
            eventName = "B2B_PG_API_CALL_SUCCESS",
            attributes = null
        )
    }

    /**
     * Connectivity takes priority over the server body. With no connected-or-connecting network,
     * including when ObjectFactory.context is null, the message is "Network unavailable.".
     * Otherwise it is the error body, or "Something went wrong: 500" for code 500 with a null
     * body.
     */
    private fun handleB2BAPIFailure(responseCode: Int, errorResult: String?) {
        val systemService = ObjectFactory.context?.getSystemService(Context.CONNECTIVITY_SERVICE)
        val isNetworkAvailable: Boolean = systemService is ConnectivityManager &&
            systemService.activeNetworkInfo?.isConnectedOrConnecting == true

        val errorMessage = if (!isNetworkAvailable) {
            "Network unavailable."
        } else errorResult ?: "Something went wrong: $responseCode"

        notifyB2BResult(PaymentResult.ApiFailureResponse(responseCode,errorMessage))
        SdkApiEvents.sendEvent(
            eventName = "B2B_PG_API_CALL_FAILED",
            attributes = mapOf(
                "responseCode" to responseCode.toString(),
                "error" to errorMessage
            )
        )
    }


    /**
     * The first failing check is reported through onInstrumentsReady with its code and no
     * instruments. Network work starts on lifecycleScope with Dispatchers.IO only when all checks
     * pass. A null ObjectFactory.context reports SDK_INIT_NOT_CALLED before token or objectFactory
     * change.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        if(ObjectFactory.context == null){
            sendInstrumentsReady(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }
        objectFactory = ServiceLocator.get()
        this.token = token
        ServiceLocator.storeToken(token)
        Logger.logMessage("PhonePeUserAccount", "getUserInstruments called", null)
        SdkApiEvents.sendApiEvent(SdkEventType.SDK_GET_SAVED_INSTRUMENTS,null)

        // Uses the same scheme that isInvalidConsentUrl later requires, so the installed app is
        // probed for the kind of link linkPhonePe will launch.
        val intentUri :String = if(!ServiceLocator.isReady(objectFactory)) "ppe://linkinstruments" else "ppesim://linkinstruments"
        // Checks run in order, so an empty token reports INVALID_TOKEN even when the app is
        // missing or the device is offline. The payment_options_is_enabled flag counts as true
        // when unset.
        val precheckResultCode : InstrumentsResultCode? = when {
            this.token.isEmpty() -> InstrumentsResultCode.INVALID_TOKEN
            !Utils.isAppInstalled(ObjectFactory.context, Utils.getPhonePePackageName(objectFactory)) -> InstrumentsResultCode.APP_NOT_INSTALLED
            !objectFactory.get(ConfigManager::class.java).preferences.get().getBoolean("payment_options_is_enabled",true) -> InstrumentsResultCode.FEATURE_NOT_ENABLED
            else -> {
                // The !! holds because a null context already returned at the top of this method.
                val connectivityManager = ObjectFactory.context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val isNetworkAvailable: Boolean = connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true
                when {
                    !isNetworkAvailable -> InstrumentsResultCode.NETWORK_UNAVAILABLE
                    activityRef.get() == null -> InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
                    else -> {
                        val curAppVariant = Utils.getPhonePePackageName(objectFactory)
                        val curIntent = Intent().apply {
                            data = Uri.parse(intentUri)
                            setPackage(curAppVariant)
                        }
                        // A null or empty query result means the installed package has no activity
                        // for the linkinstruments URI, and that is reported as OLD_APP.
                        val storeAppList = Utils.queryIntentActivities(objectFactory,curIntent)
                        val isValid = !storeAppList.isNullOrEmpty()
                        if(isValid) null else InstrumentsResultCode.OLD_APP
                    }
                }
            }
        }
        if(precheckResultCode != null) {
            Logger.logMessage("PhonePeUserAccount","pre-checks failed with $precheckResultCode", null)
            sendInstrumentsReady(precheckResultCode)
            return
        }


        Logger.logMessage("PhonePeUserAccount","pre-checks passed", null)
        // If the activity has been collected since the checks, nothing is launched and no callback
        // is sent.
        activityRef.get()?.lifecycleScope?.launch(Dispatchers.IO) {
            val userMappingId = getUserMappingId()
            if(userMappingId.isNullOrBlank()){
                sendInstrumentsReady(InstrumentsResultCode.APP_COMM_FAILED)
                return@launch
            }

            SdkApiEvents.sendEvent(
                eventName = "SAVED_INSTRUMENTS_API_CALL_STARTED",
                attributes = null
            )

            // Null only on timeout, which is reported as API_TIME_OUT and logged with status
            // "FAILED".
            val networkResponse = startGetInstrumentsApiCall(userMappingId)
            val resultStatus = if(networkResponse == null){
                Logger.logMessage("PhonePeUserAccount","api timeout", null)
                sendInstrumentsReady(InstrumentsResultCode.API_TIME_OUT)
                "FAILED"
            }else {
                Logger.logMessage("PhonePeUserAccount","reading response", null)
                // The response code is not checked here, so routing depends only on the parsed
                // type field.
                val response = BaseJsonObject.fromJsonString(networkResponse.body,ServiceLocator.get(), SdkDataLoader::class.java)
                handleApiResponse(response,networkResponse)
            }

            // Sent for every outcome after the API call, including timeout, but not when the
            // mapping id was missing.
            SdkApiEvents.sendEvent(
                eventName = "SAVED_INSTRUMENTS_API_CALL_RESULT",
                attributes = mapOf(
                    "status" to resultStatus
                )
            )
        }
    }

    /**
     * Stores the URL before validating it, so a later linkPhonePe sees the same value and hides
     * the button if it is invalid. An invalid URL reports INVALID_API_RESPONSE with the raw body.
     * A valid one only shows the link button and sends no onInstrumentsReady.
     */
    fun handleConsentNotGranted(response: SdkDataLoader, networkResponse: NetworkResponse) {
        Logger.logMessage("PhonePeUserAccount","consent not granted type", null)
        val intentUrl = response.get<String>("intentUrl") ?:""
        this.intentUrl = intentUrl
        if(isInvalidConsentUrl(intentUrl)){
            Logger.logMessage("PhonePeUserAccount","invalid consent url", null)
            sendInstrumentsReady(InstrumentsResultCode.INVALID_API_RESPONSE,null, networkResponse.body,null)
            return
        }
        Logger.logMessage("PhonePeUserAccount","all good in getUserInstruments(consent not given), giving callback to show link button", null)
        SdkApiEvents.sendEvent(
            eventName = "SDK_MERCHANT_CALLBACK_SENT",
            attributes = mutableMapOf(
                "merchantCallbackName" to "SHOW_LINK_BUTTON"
            )
        )
        activityRef.get()?.runOnUiThread(::notifyShowLinkButton)
    }

    /**
     * Requires a prior getUserInstruments that produced a valid intentUrl and set objectFactory.
     * An invalid URL or a missing handler hides the link button. A call while an earlier launch
     * still awaits its result reports DUPLICATE_INTENT_LAUNCH with the URL instead.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe(){
        Logger.logMessage("PhonePeUserAccount","link ppe account called with $intentUrl uri", null)
        SdkApiEvents.sendApiEvent(SdkEventType.LINK_SAVED_INSTRUMENTS_STARTED, mapOf("intentUri" to intentUrl))
        if (isInvalidConsentUrl(intentUrl)) {
            sendHideLinkButton(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }
        val curAppVariant = Utils.getPhonePePackageName(objectFactory)
        val curIntent = Intent().apply {
            data = Uri.parse(intentUrl)
            setPackage(curAppVariant)
        }
        val appList = Utils.queryIntentActivities(objectFactory,curIntent)
        val isAppVersionOk = !appList.isNullOrEmpty()
        if (!isAppVersionOk) {
            sendHideLinkButton(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        Logger.logMessage("PhonePeUserAccount","all good in link method", null)
        if(intentLaunched.get()) {
            sendInstrumentsReady(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                null,
                intentUrl
            )
            return
        }
        // Set before launching, so a second tap before the result arrives is rejected above.
        intentLaunched.set(true)
        Logger.logMessage("PhonePeUserAccount","launching intent to take consent", null)
        SdkApiEvents.sendEvent(
            eventName = "PHONEPE_APP_LAUNCHED",
            attributes = mutableMapOf(
                "intentUri" to intentUrl,
                "intentHost" to (curIntent.data?.host?:""),
                "intentSchema" to (curIntent.data?.scheme?:"")
            ).apply { putAll(mapOf("isResultLauncherNull" to (resultLauncher==null).toString())) }
        )
        // With a null launcher nothing starts, a case recorded in the event's isResultLauncherNull
        // attribute.
        resultLauncher?.launch(curIntent)
    }


    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    companion object {
        private const val INTENT_URL = "com.valdano.intent.sdk.intentUrl"
        private const val TOKEN = "com.valdano.intent.sdk.token"
        private const val INTENT_LAUNCHED = "com.valdano.intent.sdk.isIntentLaunched"
        private const val OBJECT_FACTORY = "com.valdano.intent.sdk.objectFactory"
    }

    /**
     * Call from the activity's onSaveInstanceState so a consent launch still in flight survives
     * recreation. objectFactory is stored only once initialized, and putParcelable requires
     * ObjectFactory to be Parcelable.
     */
    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(INTENT_URL, intentUrl)
        outState.putString(TOKEN, token)
        outState.putBoolean(INTENT_LAUNCHED, intentLaunched.get())
        if (this::objectFactory.isInitialized) {
            outState.putParcelable(OBJECT_FACTORY, objectFactory)
        }
    }

    /**
     * Missing strings restore as empty and a missing flag as false, the Bundle.getBoolean default.
     * Without a saved objectFactory the field keeps its current state.
     */
    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        intentUrl = savedInstanceState.getString(INTENT_URL) ?: ""
        token = savedInstanceState.getString(TOKEN) ?: ""
        intentLaunched.set(savedInstanceState.getBoolean(INTENT_LAUNCHED))
        (savedInstanceState.getParcelable<ObjectFactory>(OBJECT_FACTORY))?.let {
            objectFactory = it
        }
    }

    /**
     * Starts the B2B payment API call for the given request.
     *
     * @param request data of the transaction to start.
     * @param requestCode only used for logging.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun startTransaction(request: TransactionRequest, requestCode : Int) {
        Logger.logMessage("PhonePeUserAccount","starting transaction with request = $request", null)
        ServiceLocator.storeToken(request.token)
        Logger.logMessage("PhonePeUserAccount","starting activity with $requestCode request code", null)
        // Nothing runs and no callback fires if the activity is already gone.
        activityRef.get()?.lifecycleScope?.launch(Dispatchers.IO) {
            val networkResponse = startApiCallAsync(B2bPgV2RequestInternal(request.token, request.paymentMode.getJsonRepresentation().toString(), request.paymentMode.type.name, request.headers), this).await()
            val body = networkResponse.body
            // A successful response with a null body takes the failure path. Online, a 200 with no
            // body therefore reports "Something went wrong: 200".
            if (networkResponse.isSuccess && body != null) {
                handleB2BAPISuccess(body, request)
            } else {
                handleB2BAPIFailure(networkResponse.responseCode, body)
            }
        }
    }

    /**
     * Failures map to onError with fixed error codes, and intent responses go to onSuccess.
     * Reached from startTransaction, this runs on Dispatchers.IO, and these callbacks are not
     * posted to the UI thread.
     */
    fun notifyB2BResult(paymentResult: PaymentResult) {
        when (paymentResult) {
            is PaymentResult.ApiFailureResponse -> {
                sendError(
                    "ERROR_B2B_API_RETURNED_ERROR",
                    paymentResult.errorMessage
                )
            }

            is PaymentResult.RequestParseErrorResponse -> {
                sendError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", paymentResult.apiResponse)
            }

            is PaymentResult.IntentResponse -> {
                Logger.logMessage("PhonePeUserAccount","INTENTURL = ${paymentResult.intentUrl}", null)
                callback.onSuccess(
                    SuccessResponse(
                        paymentResult.intentUrl,
                        paymentResult.targetAppPackageName
                    )
                )
            }

            PaymentResult.Empty -> {
                TODO()
            }
        }
    }

    fun sendError(errorCode: String, errorResult: String?) {
        callback.onError(ErrorResponse(errorCode,errorResult))
    }

    // The consent URL has to use the scheme of the current environment (ppesim:// when ServiceLocator.isReady, else ppe://).
    fun isInvalidConsentUrl(intentUrl: String) = if(intentUrl.isNotEmpty() && (!ServiceLocator.isReady(objectFactory) && intentUrl.startsWith("ppe://linkinstruments") || ServiceLocator.isReady(objectFactory) && intentUrl.startsWith("ppesim://linkinstruments"))) false else true


    /**
     * Counts available instruments and takes the last ONE_CLICK_PAY instrument's availability for
     * the event before posting onInstrumentsReady on the UI thread. For an available UPI_ACCOUNT
     * and an unavailable ONE_CLICK_PAY, the event has size 2, enabled 1 and ocpEnabled false.
     * appCommRequiredForOCP only feeds the event and defaults to false there.
     */
    fun sendInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>? = null, additionalInfo : String? =null, appCommRequiredForOCP : Boolean? = null){
        Logger.logMessage("PhonePeUserAccount","sending instruments ready callback with code = $resultCode, instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo", null)
        
        var enabledInstrumentsSize = 0
        var ocpEnabled = false
        instruments?.forEach { instrument->
            if(instrument.isAvailable) enabledInstrumentsSize++
            if(instrument.type == "ONE_CLICK_PAY"){
                ocpEnabled = instrument.isAvailable
            }
        }

        SdkApiEvents.sendEvent(
            eventName = "SDK_MERCHANT_CALLBACK_SENT",
            attributes = mutableMapOf(
                "merchantCallbackName" to "ON_INSTRUMENTS_READY"
            ).apply { 
                putAll(mapOf(
                    "resultCodeStr" to resultCode.name,
                    "instrumentsSizeStr" to (instruments?.size ?:0).toString(),
                    "enabledInstrumentsSizeStr" to enabledInstrumentsSize.toString(),
                    "additionalInfo" to (additionalInfo?:""),
                    "ocpEnabledStr" to ocpEnabled.toString(),
                    "appCommRequiredForOCP" to (appCommRequiredForOCP ?: false).toString()
                ))
            }
        )
        activityRef.get()?.runOnUiThread{notifyInstrumentsReady(resultCode, instruments,additionalInfo)}
    }

    /**
     * Called from both the main and IO threads. The merchant callback always goes through
     * runOnUiThread and is dropped if the activity is gone.
     */
    fun sendHideLinkButton(linkButtonHideReason: LinkButtonHideReason){
        Logger.logMessage("PhonePeUserAccount","sending hide link button callback with hide reason = ${linkButtonHideReason.name}", null)

        SdkApiEvents.sendEvent(
            eventName = "SDK_MERCHANT_CALLBACK_SENT",
            attributes = mutableMapOf(
                "merchantCallbackName" to "HIDE_LINK_BUTTON"
            ).apply {
                putAll(mapOf(
                    "hideReason" to linkButtonHideReason.name,
                ))
            }
        )
        activityRef.get()?.runOnUiThread{notifyHideLinkButton(linkButtonHideReason)}
    }

    /**
     * Converts the instrument list to Instrument models, then either confirms ONE_CLICK_PAY
     * availability over app communication or reports the instruments as received. Either way it
     * hides the link button afterwards with CONSENT_GRANTED.
     */
    suspend fun processSavedInstruments(response: SdkDataLoader) {
        Logger.logMessage("PhonePeUserAccount","saved instr type", null)
        // Parsed instruments are cached on the response after the first read.
        val instrumentsList = (response.savedInstruments ?: run {
            val itemList = ArrayList<SavedInstrument>()
            val array = response.get<JSONArray>("instrumentList")
            if(array != null && array.length()>0){
                for(index in 0 until array.length()){
                    // Null array elements are skipped, so the result can be shorter than
                    // instrumentList.
                    val item = BaseJsonObject.get(array, index) ?: continue
                    itemList.add(BaseJsonObject.fromJsonString(
                        item.toString(),
                        response.objectFactory, SavedInstrument::class.java
                    ))
                }
            }
            response.savedInstruments = itemList
            itemList
        })
        val instruments = instrumentsList.map { savedInstrument ->
            Instrument(
                savedInstrument.get("type"),
                savedInstrument.get("title"),
                savedInstrument.get("subTitle"),
                savedInstrument.get("logoUrl"),
                savedInstrument.get("accountId"),
                savedInstrument.isAvailable(),
                savedInstrument.get<Int>("priority")
            )
        }.toMutableList()

        val amountToCheck = response.getOcpCheckData().get<Int?>("amountToCheck")
        val subEntityId = response.getOcpCheckData().get<String>("subEntityId")
        // All of these must hold, and ServiceLocator.isReady must also be false, for app
        // communication. For example, amountToCheck 0 or a blank subEntityId reports the
        // instruments unchanged with appCommRequiredForOCP false.
        val isOcpInstrumentPresent = amountToCheck!=null && amountToCheck > 0 && !subEntityId.isNullOrBlank() && PhonePeInstrumentHelper.isOneClickInstrumentPresent(instruments)
        val isAppCommRequired : Boolean = !ServiceLocator.isReady(objectFactory) && isOcpInstrumentPresent
        if(isAppCommRequired) {
            notifyConsentGrantedWith(response, instruments)
        }else{
            Logger.logMessage("PhonePeUserAccount","app comm not required", null)
            sendInstrumentsReady(InstrumentsResultCode.SUCCESS,
                instruments,appCommRequiredForOCP = false
            )
        }
        sendHideLinkButton(LinkButtonHideReason.CONSENT_GRANTED)
    }

    /**
     * Asks the app over the bridge whether one-click payment is possible for subEntityId and
     * amountToCheck. processSavedInstruments calls this only after checking both, so the "" and 0
     * fallbacks are not reached from there.
     */
    suspend fun notifyConsentGrantedWith(response: SdkDataLoader,instruments : MutableList<Instrument>){
        Logger.logMessage("PhonePeUserAccount","app comm required", null)
        val subEntityId : String = response.getOcpCheckData().get<String>("subEntityId") ?: ""
        val amountToCheck = response.getOcpCheckData().get<Int>("amountToCheck") ?:0
        val ocpCheckRequest = BridgeMethod.OneClickPaymentMethod(objectFactory, subEntityId, amountToCheck.toLong())
        val result = ServiceLocator.checkAppComm(
            objectFactory,
            ocpCheckRequest
        )
        checkOcpPayPossible(instruments, result,ocpCheckRequest)
    }

    /**
     * A positive bridge answer marks every ONE_CLICK_PAY instrument available. A negative one
     * keeps each availability as the API sent it and never turns one off. Both report SUCCESS with
     * appCommRequiredForOCP true.
     */
    private fun checkOcpPayPossible(
        instruments: MutableList<Instrument>,
        result : String,
        ocpCheckRequest: BridgeMethod.OneClickPaymentMethod
    ) {
        val isOcpPayPossible: Boolean = BridgeMethod.OneClickPaymentMethod.isOneClickSupported(result)
        Logger.logMessage("PhonePeUserAccount","isOcpPayPossible = $isOcpPayPossible", null)

        val updatedInstruments = if(isOcpPayPossible) {
            instruments.map { instrument ->
                if (instrument.type == "ONE_CLICK_PAY") {
                    Logger.logMessage("PhonePeUserAccount", "update OCP instrument", null)
                    instrument.updateAvailability(true)
                } else
                    instrument
            }
        } else instruments
        sendInstrumentsReady(InstrumentsResultCode.SUCCESS,updatedInstruments,appCommRequiredForOCP = true)
    }

}
