import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.rennofen.guardian.Config
import com.rennofen.guardian.Prefs
import com.rennofen.guardian.Updater
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val folder = Files.createTempDirectory("served").toFile()
    private val push = startPushServer(folder)
    private val apkBytes = ByteArray(4096) { (it * 7).toByte() }

    @Before
    fun setUp() {
        Prefs.setRole(app, Config.ROLE_FAMILY)
        File(folder, "guardian.apk").writeBytes(apkBytes)
        System.setProperty("guardian.update.manifest", "${push.base}/version.json")
        waitUntil { !checking() }
    }

    @After
    fun tearDown() {
        waitUntil { !checking() }
        push.server.stop(0)
        System.clearProperty("guardian.update.manifest")
    }

    /** Whether an update check from an earlier resume is still running. */
    private fun checking() = Updater::class.java.getDeclaredField("busy").run { isAccessible = true; getBoolean(null) }

    private fun serve(versionCode: Int, apkUrl: String) =
        File(folder, "version.json").writeText("""{"versionCode":$versionCode,"versionName":"1.5","apkUrl":"$apkUrl"}""")

    private fun updateDialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun installs(activity: android.app.Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    @Test
    fun newerVersionIsDownloadedOfferedAndHandedToInstaller() {
        serve(6, "guardian.apk")
        val controller = launchMain()
        waitUntil { updateDialog() != null }
        assertArrayEquals(apkBytes, File(app.cacheDir, "update-6.apk").readBytes())
        assertTrue(updateDialog()!!.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("1.5"))

        updateDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val install = installs(controller.get()).single()
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.rennofen.guardian.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)

        waitUntil { !checking() }
        controller.pause().resume()
        waitUntil { updateDialog() != null }
        updateDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { updateDialog() == null }
        assertTrue(installs(controller.get()).isEmpty())
    }

    @Test
    fun upToDateAndPlainHttpApkDownloadNothingAndCacheIsReusedOrCleaned() {
        serve(5, "guardian.apk")
        val controller = launchMain()
        waitUntil { ShadowLog.getLogsForTag("Updater").any { it.msg.startsWith("up to date") } }
        assertNull(updateDialog())

        serve(6, "http://127.0.0.1:1/guardian.apk")
        waitUntil { !checking() }
        controller.pause().resume()
        waitUntil { ShadowLog.getLogsForTag("Updater").any { it.msg.contains("apkUrl must use https") } }
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("update-") })

        val stale = File(app.cacheDir, "update-4.apk").apply { writeText("old") }
        serve(6, "guardian.apk")
        waitUntil { !checking() }
        controller.pause().resume()
        waitUntil { updateDialog() != null }
        assertFalse(stale.exists())
        updateDialog()!!.cancel()

        File(folder, "guardian.apk").writeText("changed on the server")
        waitUntil { !checking() }
        controller.pause().resume()
        waitUntil { updateDialog() != null }
        assertArrayEquals(apkBytes, File(app.cacheDir, "update-6.apk").readBytes())
    }
}
