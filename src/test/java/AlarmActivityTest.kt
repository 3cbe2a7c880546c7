import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.rennofen.guardian.AlarmActivity
import com.rennofen.guardian.AlertService
import com.rennofen.guardian.Config
import com.rennofen.guardian.Prefs
import com.rennofen.guardian.R
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun alarm(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
        AlarmActivity::class.java,
        Intent(app, AlarmActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
    ).setup().get()

    private fun AlarmActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun testButtonOpensAlarmScreenWithTestTexts() {
        Prefs.setRole(app, Config.ROLE_MOM)
        val main = launchMain().get()
        main.findViewById<View>(R.id.testButton).performClick()
        val started = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == AlarmActivity::class.java.name }
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, started).setup().get()
        assertEquals(app.getString(R.string.test_title), screen.text(R.id.alarmTitle))
        assertEquals(app.getString(R.string.test_message), screen.text(R.id.alarmMessage))
    }

    @Test
    fun showsTitleMessageAndPhotoFromUrl() {
        val folder = Files.createTempDirectory("served").toFile()
        writeImage(File(folder, "snap.png"))
        val push = startPushServer(folder)
        try {
            val screen = alarm("title" to "Person at door", "message" to "Front camera", "photo" to "${push.base}/snap.png")
            assertEquals("Person at door", screen.text(R.id.alarmTitle))
            assertEquals("Front camera", screen.text(R.id.alarmMessage))
            val photo = screen.findViewById<ImageView>(R.id.alarmPhoto)
            waitUntil { photo.visibility == View.VISIBLE }
            assertNotNull(photo.drawable)
        } finally {
            push.server.stop(0)
        }
    }

    @Test
    fun defaultTitleWithoutTitleAndNoPhoto() {
        val screen = alarm("message" to "m")
        assertEquals(app.getString(R.string.alarm_default_title), screen.text(R.id.alarmTitle))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.alarmPhoto).visibility)
    }

    @Test
    fun stopButtonCancelsAlarmNotificationAndCloses() {
        val nm = app.getSystemService(NotificationManager::class.java)
        AlertService.createChannels(app)
        nm.notify(AlertService.ALARM_NOTIF_ID, NotificationCompat.Builder(app, AlertService.ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield).setOngoing(true).build())
        val screen = alarm("title" to "t")
        screen.findViewById<View>(R.id.stopButton).performClick()
        assertNull(shadowOf(nm).getNotification(AlertService.ALARM_NOTIF_ID))
        assertTrue(screen.isFinishing)
    }
}
