/*
 * Tests that Identifiers.normalise turns a typed phone number into + international form. A local
 * number is read in the network's country, the locale's country is used when neither the network
 * nor the SIM gives one, and malformed input gives null.
 */
package com.jalnelio.doylesapp.util

import android.telephony.TelephonyManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentifiersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The shadow telephony manager lets each test set the network and SIM country codes that
     * normalise reads.
     */
    private val phone = shadowOf(ctx.getSystemService(TelephonyManager::class.java))

    @Test fun localNumberIsReadInTheNetworkCountry() {
        phone.setNetworkCountryIso("gb")
        // In gb, the leading 0 of 07911 123456 is dropped and 44 is put in front; a number typed
        // with +1 keeps its own country.
        assertEquals("+447911123456", Identifiers.normalise("07911 123456", ctx))
        assertEquals("+16502530000", Identifiers.normalise("+1 650-253-0000", ctx))
    }

    @Test fun withoutNetworkOrSimTheLocaleCountryIsUsed() {
        phone.setNetworkCountryIso("")
        phone.setSimCountryIso("")
        val before = Locale.getDefault()
        Locale.setDefault(Locale.US)
        // The default locale is global, so it is restored in finally to keep it from leaking into
        // other tests.
        try {
            assertEquals("+16502530000", Identifiers.normalise("(650) 253-0000", ctx))
        } finally { Locale.setDefault(before) }
    }

    @Test fun malformedNumbersAreRejected() {
        phone.setNetworkCountryIso("gb")
        // Each raw string is passed as the assertion message, so a failure names the input that
        // was accepted.
        for (raw in listOf("", "12", "call me", "07911 12", "+44 7911 123456 999")) assertNull(raw, Identifiers.normalise(raw, ctx))
    }
}
