package com.jalnelio.doylesapp.util

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** Turns a typed phone number into the identifier the server knows (E.164). */
object Identifiers {
    /** [raw] in E.164, read in the device's country unless it starts with +; null when not a valid number. */
    fun normalise(raw: String, context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The region is taken from the network country, else the SIM, else the locale, whichever
        // is first not blank. It is upper-cased for libphonenumber. If all are blank, only numbers
        // starting with + can parse.
        val region = listOf(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }.orEmpty().uppercase(Locale.ROOT)
        val util = PhoneNumberUtil.getInstance()
        return try {
            val number = util.parse(raw, region)
            // E.164 is + then the country code and national number with no spaces, as in
            // "+12015550123".
            if (util.isValidNumber(number)) util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) else null
        } catch (e: NumberParseException) { null }
    }
}
