/*
 * Robolectric unit tests for the SDK's model classes, each test independent of the others and
 * checked only through public calls. The tests cover how PhonePeInstrumentHelper picks instruments
 * and turns an instrument type into a payment mode, and the JSON and event type that the payment
 * modes give. They also cover how ApiUrlBuilder maps every PhonePeEnvironment to a URL, how
 * SdkDataLoader reads its payload, and that the request and SelectedInstrument types come back
 * intact from a Parcel.
 */
package com.valdano.intent.sdk

import android.os.Parcel
import app.sdk.data.SdkDataLoader
import app.sdk.request.B2bPgV2RequestInternal
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import json.BaseJsonObject
import lorrelio.ObjectFactory
import network.ApiConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vallatix.ApiUrlBuilder
import vallatix.PpeInstrumentEventType

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Both leading arguments take the type, and only the type and account id vary from test to
     * test; the other arguments are fixed.
     */
    private fun instrument(type: String, accountId: String?) = Instrument(type, type, null, "logo", accountId, true, 1)

    @Test
    fun `instrument helper picks the one-click and bank instruments and builds their payment modes`() {
        val first = instrument("ONE_CLICK_PAY", null)
        val bank = instrument("UPI_ACCOUNT", "acc-1")
        val instruments = listOf(bank, first, instrument("ONE_CLICK_PAY", "other"))
        // The list holds two ONE_CLICK_PAY entries, so the identity check shows that the first one
        // in list order is returned, the one with a null account, not the later one with "other".
        assertTrue(PhonePeInstrumentHelper.getOneClickInstrument(instruments) === first)
        assertEquals(false, PhonePeInstrumentHelper.isOneClickInstrumentPresent(listOf(bank)))
        assertEquals(listOf(bank), PhonePeInstrumentHelper.getBankAccountInstrument(instruments))
        // A null list gives null, not an empty list.
        assertNull(PhonePeInstrumentHelper.getBankAccountInstrument(null))
        // The account id "x" does not show up in the one-click JSON; only the oneClickPay flag
        // does.
        assertEquals("""{"type":"PPE_INTENT","oneClickPay":true}""",
            PhonePeInstrumentHelper.getPaymentMode("ONE_CLICK_PAY", "x").getJsonRepresentation().toString())
        // Any type that is not one-click gives an ACCOUNT constraint, and here the null account id
        // comes out as an empty string.
        assertEquals("""{"type":"PPE_INTENT","instrumentConstraints":[{"type":"ACCOUNT","encryptedAccountId":""}]}""",
            PhonePeInstrumentHelper.getPaymentMode("CARD", null).getJsonRepresentation().toString())
    }

    @Test
    fun `payment modes give their JSON and the instrument that events report`() {
        assertEquals("""{"type":"UPI_INTENT","targetApp":"com.upi.app"}""", UpiIntentPaymentMode("com.upi.app").getJsonRepresentation().toString())
        assertEquals(PpeInstrumentEventType.FLASHPE, PpeIntentPaymentMode(SelectedInstrument.OneClickPay).getSelectedInstrumentForEvents())
        assertEquals(PpeInstrumentEventType.ACCOUNT, PpeIntentPaymentMode(SelectedInstrument.Account("a")).getSelectedInstrumentForEvents())
        // With no selected instrument the event type falls back to PPE_DIRECT.
        assertEquals(PpeInstrumentEventType.PPE_DIRECT, PpeIntentPaymentMode().getSelectedInstrumentForEvents())
        assertEquals("""{"type":"PPE_INTENT"}""", PpeIntentPaymentMode().getJsonRepresentation().toString())
    }

    @Test
    fun `urls take each environment's host, with the sandbox path in the simulators`() {
        // SdkHarness sets this property in @Before and never clears it, so it is removed here
        // before the built-in hosts are checked.
        System.clearProperty(ApiConstants.API_HOST_PROPERTY)
        val urls = PhonePeEnvironment.entries.map {
            // The environment is set through ObjectFactory's put before each new ObjectFactory
            // goes to buildUrl, so the value must be shared across instances.
            ObjectFactory.put("merchantSdkEnv", it)
            ApiUrlBuilder.buildUrl(ObjectFactory(), "/apis/b2b-pg", "/x")
        }
        // The order follows PhonePeEnvironment.entries. The second and fourth entries swap the
        // given "/apis/b2b-pg" for "/apis/pg-sandbox", so "/x" becomes ".../apis/pg-sandbox/x"
        // there.
        assertEquals(listOf("https://api.valdano.com/apis/b2b-pg/x", "https://api-sandbox.valdano.com/apis/pg-sandbox/x",
            "https://api-stage.valdano.com/apis/b2b-pg/x", "https://api-stage-sandbox.valdano.com/apis/pg-sandbox/x"), urls)
    }

    @Test
    fun `sdk data is read from dataForSdk, and is empty without it`() {
        // This parses the response JSON into an SdkDataLoader, takes its SDK data and serialises
        // it back to compare.
        val parse = { json: String -> BaseJsonObject.fromJsonString(json, ObjectFactory(), SdkDataLoader::class.java).loadSdkData().toJsonString() }
        assertEquals("""{"flag":true}""", parse("""{"type":"SAVED_INSTRUMENTS","dataForSdk":{"flag":true}}"""))
        // A missing dataForSdk gives an empty object, not null.
        assertEquals("{}", parse("""{"type":"SAVED_INSTRUMENTS"}"""))
    }

    @Test
    fun `payment request and selected instrument survive a parcel`() {
        val request = B2bPgV2RequestInternal("tok", """{"type":"UPI_INTENT"}""", "UPI_INTENT", mapOf("X-Id" to "1"))
        val parcel = Parcel.obtain()
        parcel.writeParcelable(request, 0)
        parcel.writeParcelable(SelectedInstrument.Account("acc-1"), 0)
        parcel.writeParcelable(SelectedInstrument.OneClickPay, 0)
        // Reads must start from the front and in the same order as the writes, since a Parcel is
        // one sequential buffer.
        parcel.setDataPosition(0)
        val loader = javaClass.classLoader
        assertEquals(request, parcel.readParcelable<B2bPgV2RequestInternal>(loader))
        assertEquals("acc-1", parcel.readParcelable<SelectedInstrument.Account>(loader)!!.accountId)
        // The identity check shows that OneClickPay comes back as the same singleton instance, not
        // a copy.
        assertTrue(parcel.readParcelable<SelectedInstrument>(loader) === SelectedInstrument.OneClickPay)
    }
}
