import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennofen.guardian.AlarmActivity
import com.rennofen.guardian.AlertService
import com.rennofen.guardian.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric as a phone would, for -Dseconds (60), answering the role picker
 * with -Drole (family or mom). Not a test: run it with `mvn -B test -Dtest=RunApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<AlertService>? = null
    private var alarm: Activity? = null

    @Test
    fun run() {
        val main = launchMain().get()
        val picker = ShadowDialog.getShownDialogs().first() as AlertDialog
        picker.getButton(if (System.getProperty("role") == "mom") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            idle()
            system(main)
            Thread.sleep(100)
        }

        println("status: " + main.findViewById<TextView>(R.id.statusText).text)
        println("role chip: " + main.findViewById<TextView>(R.id.roleIcon).text)
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification [${n.channelId}] ${n.extras.getString("android.title")}: ${n.extras.getString("android.text")}")
        }
        for (d in ShadowDialog.getShownDialogs()) {
            val text = { id: Int -> d.findViewById<TextView>(id)?.text }
            println("dialog: ${text(androidx.appcompat.R.id.alertTitle)}: ${text(android.R.id.message)}")
        }
        val feed = main.findViewById<RecyclerView>(R.id.feedList)
        for (i in 0 until feed.childCount) {
            val row = feed.getChildAt(i)
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            val photo = row.findViewById<View>(R.id.rowPhoto).visibility == View.VISIBLE
            println("feed: ${text(R.id.rowTitle)} | ${text(R.id.rowMessage)} | ${text(R.id.rowTime)} | photo: $photo")
        }
        save(main, "main.png")
        alarm?.let { save(it, "alarm.png") }
        service?.destroy()
    }

    /** The system's part: runs the services and activities that the app starts. */
    private fun system(main: Activity) {
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        shadowOf(app).nextStartedService?.let {
            service?.destroy()
            service = Robolectric.buildService(AlertService::class.java, it).create().startCommand(0, 1)
        }
        for (intent in generateSequence { shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity }) {
            if (intent.component?.className == AlarmActivity::class.java.name) {
                alarm = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
                println("alarm screen: ${intent.getStringExtra("title")}")
            } else {
                println("system screen: ${intent.action} ${intent.data ?: ""}")
            }
        }
    }

    private fun save(activity: Activity, name: String) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/$name")
    }
}
