/*
 * Robolectric tests of the profile screen. One test picks an avatar, crops it, saves it with a
 * name and a status, and then checks what another user sees in the directory. The other checks
 * that a blank name is refused and that a failed save leaves the screen open, the typed text
 * intact and the stored name unchanged. open() returns only after the save button has become
 * enabled, so every test acts on a ready screen.
 */
package com.jalnelio.doylesapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.R
import com.jalnelio.doylesapp.TestEnv
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics give the picked and cropped bitmaps real pixels for the crop and the rounded
 * avatar.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest {

    private fun open(): ProfileActivity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        .also { a -> TestEnv.waitUntil { a.findViewById<Button>(R.id.btn_save)!!.isEnabled } }

    @Test fun savedProfileWithCroppedAvatarShowsInDirectory() = TestEnv().use { env ->
        val me = env.approvedUser("Ann", "+15550001"); val other = env.approvedUser("Bob", "+15550002")
        env.signIn(me)
        val a = open()
        a.findViewById<ImageView>(R.id.iv_avatar)!!.performClick()
        // Tapping the avatar asks for content; the JPEG fed back as that result makes the profile
        // screen start the crop screen, whose intent is taken next.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val jpeg = File(RuntimeEnvironment.getApplication().cacheDir, "in.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        val cropIntent = shadowOf(a).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(AvatarCropActivity::class.java, cropIntent).setup().get()
        crop.findViewById<Button>(R.id.btn_use)!!.performClick()
        // The crop screen's result intent is passed back with RESULT_OK, as if the Use button's
        // result had returned.
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // A rounded drawable in the avatar view shows that the cropped picture has been applied.
        TestEnv.waitUntil { a.findViewById<ImageView>(R.id.iv_avatar)!!.drawable is RoundedBitmapDrawable }

        a.findViewById<EditText>(R.id.et_name)!!.setText("Ann Lee")
        a.findViewById<EditText>(R.id.et_status)!!.setText("Gone fishing")
        a.findViewById<Button>(R.id.btn_save)!!.performClick()
        TestEnv.waitUntil { a.isFinishing }
        assertEquals("Ann Lee", App.instance.settings.myName)
        // Index 0 is Ann, the only other user in this test, as Bob sees her.
        val seen = env.api(other, "GET", "/directory").getJSONArray("users").getJSONObject(0)
        assertEquals("Ann Lee", seen.getString("displayName"))
        assertEquals("Gone fishing", seen.getString("status"))
        // A non-empty avatar key shows that the cropped picture was uploaded and linked to the
        // profile.
        assertTrue(seen.getString("avatarKey").isNotEmpty())
    }

    @Test fun emptyNameIsRefusedAndFailedSaveKeepsText() = TestEnv().use { env ->
        env.signIn(env.approvedUser("Ann", "+15550001"))
        val a = open()
        val name = a.findViewById<EditText>(R.id.et_name)!!
        // A name of only spaces counts as empty and is refused with a toast before any save.
        name.setText("  ")
        a.findViewById<Button>(R.id.btn_save)!!.performClick()
        assertEquals(a.getString(R.string.name_required), ShadowToast.getTextOfLatestToast())

        name.setText("Annie")
        // A wrong device token makes the server refuse the save, which exercises the failure path.
        App.instance.settings.deviceToken = "wrong"
        a.findViewById<Button>(R.id.btn_save)!!.performClick()
        TestEnv.waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.profile_save_failed) }
        assertFalse(a.isFinishing)
        assertEquals("Annie", name.text.toString())
        // The stored name is still the one from sign-in, since the failed save must not change it.
        assertEquals("Ann", App.instance.settings.myName)
    }
}
