/*
 * Tests the admin screen against a test server. Pending registrations show as rows with name,
 * phone and initial. Tapping a row opens a dialog: the positive button approves and the negative
 * button refuses. When no rows are left, the empty text shows. Registering again then shows the
 * outcome: the approved user gets a device token and the refused one gets 403. In the second test
 * the signed-in user is Bob, approved after Ann, and the screen shows the server's 403.
 */
package com.jalnelio.doylesapp.ui

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    @Test fun adminApprovesOneAndRefusesAnother() = TestEnv().use { env ->
        env.signIn(env.approvedUser("Ann", "+15550001"))
        // Two pending registrations for the admin to decide on.
        env.register("Bob", "+15550002"); env.register("Cy", "+15550003")
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val list = a.findViewById<LinearLayout>(R.id.list)!!
        // Rows load in the background, so wait for both.
        TestEnv.waitUntil { list.childCount == 2 }
        // Finds a row by its name text and fails if none matches.
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name)!!.text == name }
        // A tap on the row opens the decision dialog; the chosen button is then pressed on the
        // latest dialog.
        fun decide(name: String, button: Int) {
            row(name).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        assertEquals("+15550002", row("Bob").findViewById<TextView>(R.id.tv_sub)!!.text.toString())
        // The avatar shows the name's first letter.
        assertEquals("B", row("Bob").findViewById<TextView>(R.id.tv_avatar)!!.text.toString())
        decide("Bob", DialogInterface.BUTTON_POSITIVE)
        TestEnv.waitUntil { list.childCount == 1 }
        decide("Cy", DialogInterface.BUTTON_NEGATIVE)
        val empty = a.findViewById<TextView>(R.id.empty_text)!!
        TestEnv.waitUntil { list.childCount == 0 && empty.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.admin_none_pending), empty.text.toString())

        // Approved: registering again now returns a device token.
        assertTrue(env.register("Bob", "+15550002").has("deviceToken"))
        // Refused: registering again is rejected with 403.
        assertEquals(403, env.register("Cy", "+15550003").getInt("code"))
    }

    @Test fun nonAdminSeesTheServerError() = TestEnv().use { env ->
        env.approvedUser("Ann", "+15550001")
        env.signIn(env.approvedUser("Bob", "+15550002"))
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val empty = a.findViewById<TextView>(R.id.empty_text)!!
        // The error shows in the empty-state text.
        TestEnv.waitUntil { empty.visibility == View.VISIBLE }
        assertTrue(empty.text.contains("403"))
    }
}
