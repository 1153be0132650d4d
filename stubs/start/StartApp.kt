// The host's part, not the app: starts the stub server on 127.0.0.1, then launches the manifest's
// launcher activity inside App under Robolectric the way Android does, follows the screens it
// starts, writes a PNG of the screen shown and prints its texts. Run it with the README's start command.
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnelio.doylesapp.App
import com.jalnelio.doylesapp.databinding.ActivitySetupBinding
import com.jalnelio.doylesapp.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val token = System.getProperty("start.token") ?: "dev-token"
        val server = StubServer(token).apply { start() }
        // The setting that points the app at this machine's stub server.
        App.instance.settings.serverUrl = System.getProperty("start.server") ?: server.url
        App.instance.settings.appToken = token
        var activity: Activity = follow(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val name = System.getProperty("start.name")
        if (name != null && activity.javaClass.simpleName == "SetupActivity") {
            // Register as a new user would: type a name and number, press Register.
            val b = ActivitySetupBinding.bind(activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            b.etName.setText(name)
            b.etPhone.setText(System.getProperty("start.phone") ?: "+12015550123")
            b.btnRegister.performClick()
            settle(3000)
            activity = follow(activity)
        }
        settle(2000)
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("user.dir"), "target/start/${activity.javaClass.simpleName}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${activity.javaClass.simpleName} -> $out")
        printTexts(root)
        server.shutdown()
    }

    /** Starts the activity the current one started, as the system would. */
    private fun follow(activity: Activity): Activity {
        settle(500)
        // Intents for the system (a permission request) are not the app's screens.
        val next = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component != null } ?: return activity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return follow(Robolectric.buildActivity(cls, next).setup().get())
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("  [${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
