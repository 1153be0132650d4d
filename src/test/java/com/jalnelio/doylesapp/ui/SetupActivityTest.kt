/*
 * Robolectric tests of the setup screen. They cover checking the server with a wrong app token, a
 * first registration that becomes admin and opens the list, a reply the app cannot read, a second
 * registration that waits for approval, checks done locally before any request, and a theme choice
 * that is applied and kept. open() fills in the server URL and app token, so each test only adds
 * what it varies.
 */
package com.jalnelio.doylesapp.ui

import androidx.appcompat.app.AppCompatDelegate
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import com.jalnelio.doylesapp.TestEnv.Companion.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val env = TestEnv()
    @After fun close() = env.close()

    private fun open(token: String = TestEnv.TOKEN) =
        Robolectric.buildActivity(SetupActivity::class.java).setup().get().also {
            it.requireViewById<android.widget.EditText>(R.id.et_server_url).setText(env.url)
            it.requireViewById<android.widget.EditText>(R.id.et_app_token).setText(token)
        }

    private fun SetupActivity.register(name: String, phone: String) {
        requireViewById<android.widget.EditText>(R.id.et_name).setText(name)
        requireViewById<android.widget.EditText>(R.id.et_phone).setText(phone)
        requireViewById<android.view.View>(R.id.btn_register).performClick()
    }

    private fun SetupActivity.status() = requireViewById<android.widget.TextView>(R.id.tv_status).text.toString()

    @Test fun wrongAppTokenShowsUnauthorized() {
        val a = open(token = "wrong")
        a.requireViewById<android.view.View>(R.id.btn_test).performClick()
        // The server refuses the wrong token, and the status line must show the unauthorized text.
        waitUntil { a.status() == a.getString(R.string.status_unauthorized) }
    }

    @Test fun firstRegistrationOpensTheListAsAdmin() {
        val a = open()
        a.register("Ann", "+12015550123")
        waitUntil { a.isFinishing }
        // A finished registration opens the main list and closes setup, with the admin flag and
        // the number stored in settings.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val s = App.instance.settings
        assertTrue(s.isRegistered && s.isAdmin)
        assertEquals("+12015550123", s.myNumber)
    }

    @Test fun unreadableRegistrationReplyShowsAnErrorAndRegistersNothing() = MockWebServer().use { proxy ->
        proxy.enqueue(MockResponse().setBody(""))   // a success with an empty body, as a proxy may send
        val a = open()
        // The URL is replaced after open(), so registration goes to this proxy that gives an empty
        // 200 reply.
        a.requireViewById<android.widget.EditText>(R.id.et_server_url).setText(proxy.url("/").toString())
        a.register("Ann", "+12015550123")
        waitUntil { a.status() == a.getString(R.string.status_bad_reply) }
        // After the bad reply the button is usable again and nothing is stored as registered.
        assertTrue(a.requireViewById<android.view.View>(R.id.btn_register).isEnabled && !App.instance.settings.isRegistered)
    }

    @Test fun secondRegistrationWaitsForApproval() {
        // An admin already exists, so Bob's registration is left pending instead of approved.
        env.approvedUser("Admin", "+12015550100")
        val a = open()
        a.register("Bob", "+12015550124")
        waitUntil { a.status() == a.getString(R.string.waiting_approval) }
        assertTrue(!App.instance.settings.isRegistered)
    }

    @Test fun emptyNameAndBadNumberAreRefusedBeforeAnyRequest() {
        val a = open()
        a.register("  ", "+12015550123")
        assertEquals(a.getString(R.string.name_required), a.status())
        // "12" has too few digits to be a phone number and is refused locally.
        a.register("Ann", "12")
        assertEquals(a.getString(R.string.identifier_invalid), a.status())
        assertNull(shadowOf(a).nextStartedActivity)
        // nothing reached the server: the next identifier is still the first, so admin
        assertTrue(env.register("Zed", "+12015550199").optBoolean("isAdmin"))
    }

    @Test fun themeChoiceIsAppliedAndKept() {
        val a = open()
        // Light is what Robolectric shows already, so AppCompat applies it without recreating the screen.
        a.requireViewById<android.widget.RadioButton>(R.id.theme_light).isChecked = true
        assertEquals("light", App.instance.settings.themeMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // A fresh setup screen must show the stored choice as checked.
        val again = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertEquals(R.id.theme_light, again.requireViewById<android.widget.RadioGroup>(R.id.theme_group).checkedRadioButtonId)
    }
}
