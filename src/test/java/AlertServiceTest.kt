import android.app.Application
import android.app.NotificationManager
import com.rennofen.guardian.AlarmActivity
import com.rennofen.guardian.AlertItem
import com.rennofen.guardian.AlertService
import com.rennofen.guardian.AlertStore
import com.rennofen.guardian.Config
import com.rennofen.guardian.Prefs
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val folder = Files.createTempDirectory("served").toFile()
    private lateinit var push: PushServer
    private var service: ServiceController<AlertService>? = null

    @Before
    fun startServer() {
        File(folder, "snap.jpg").writeBytes(ByteArray(300) { it.toByte() })
        push = startPushServer(folder)
        System.setProperty("guardian.ntfy.base", push.base)
    }

    @After
    fun stop() {
        service?.destroy()
        push.server.stop(0)
        System.clearProperty("guardian.ntfy.base")
        System.clearProperty("guardian.stream.timeout")
    }

    /** As Android does after startForegroundService: create, then onStartCommand. */
    private fun startService(role: String?) {
        role?.let { Prefs.setRole(app, it) }
        service = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
        waitUntil { push.subscribers() == 1 }
    }

    @Test
    fun familyGetsAlarmAndInfoAndStopsOnDestroy() {
        startService(Config.ROLE_FAMILY)
        assertNotNull(nm.getNotification(AlertService.SERVICE_NOTIF_ID))
        assertEquals(3, nm.notificationChannels.size)

        push.publish(Config.PERSON_TOPIC, "Person at door", 5, "Front camera", "${push.base}/snap.jpg")
        waitUntil { nm.getNotification(AlertService.ALARM_NOTIF_ID) != null }
        val alarm = nm.getNotification(AlertService.ALARM_NOTIF_ID)
        assertEquals(AlertService.ALARM_CHANNEL, alarm.channelId)
        assertNotNull(alarm.fullScreenIntent)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        assertEquals("Person at door", screen.getStringExtra("title"))
        assertEquals("Front camera", screen.getStringExtra("message"))
        assertEquals("${push.base}/snap.jpg", screen.getStringExtra("photo"))

        push.publish(Config.WELFARE_TOPIC, "Check-in", 3, "All well")
        waitUntil { nm.allNotifications.any { it.channelId == AlertService.INFO_CHANNEL } }
        val info = nm.allNotifications.first { it.channelId == AlertService.INFO_CHANNEL }
        assertEquals("Check-in", info.extras.getString("android.title"))
        assertEquals("All well", info.extras.getString("android.text"))

        service!!.destroy()
        service = null
        waitUntil { ShadowLog.getLogsForTag("AlertService").any { it.msg == "stream loop ended" } }
    }

    @Test
    fun silentStreamTimesOutAndReconnects() {
        // A route that dropped without a reset: the server took the stream, then nothing comes.
        val silent = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
        val opened = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) {
            runCatching { while (true) opened += silent.accept().apply { getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray()) } }
        }
        System.setProperty("guardian.ntfy.base", "http://127.0.0.1:${silent.localPort}")
        System.setProperty("guardian.stream.timeout", "1000")
        service = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
        waitUntil { opened.size == 2 }
        silent.close()
        opened.forEach { it.close() }
    }

    @Test
    fun momStreamLeavesOutWelfare() {
        startService(Config.ROLE_MOM)
        push.publish(Config.WELFARE_TOPIC, "Check-in", 3, "All well")
        push.publish(Config.PERSON_TOPIC, "Person", 4, "Back door")
        waitUntil { AlertStore.list(app).isNotEmpty() }
        assertEquals(listOf("Person"), AlertStore.list(app).map { it.title })
        assertTrue(nm.allNotifications.none { it.channelId == AlertService.INFO_CHANNEL })
    }

    @Test
    fun messagesAreStoredNewestFirstWithPhotoAndAnnounced() {
        startService(Config.ROLE_FAMILY)
        push.publish(Config.PERSON_TOPIC, "First", 5, "one", "${push.base}/snap.jpg")
        waitUntil { AlertStore.list(app).size == 1 }
        push.publish(Config.WELFARE_TOPIC, "Second", 3, "two")
        waitUntil { AlertStore.list(app).size == 2 }

        val (second, first) = AlertStore.list(app)
        assertEquals(listOf("Second", "two", null), listOf(second.title, second.message, second.photoPath))
        assertEquals(File(AlertStore.photosDir(app), "${first.id}.jpg").path, first.photoPath)
        assertArrayEquals(File(folder, "snap.jpg").readBytes(), File(first.photoPath!!).readBytes())
        val sent = shadowOf(app).broadcastIntents.filter { it.action == AlertStore.ACTION_NEW_ALERT }
        assertEquals(2, sent.size)
        assertTrue(sent.all { it.`package` == app.packageName })
    }

    @Test
    fun streamSkipsOtherEventsAndBadLinesAndKeepsPhotosInTheirFolder() {
        // Lines the real server never sends, served as a file under base/lines.
        File(folder, "lines/${Config.PERSON_TOPIC}").mkdirs()
        File(folder, "lines/${Config.PERSON_TOPIC}/json").writeText(
            """
            {"id":"k","time":1,"event":"keepalive"}
            not json
            {"id":"../x","time":1700000000,"event":"message","title":"Escape","message":"m","attachment":{"url":"${push.base}/snap.jpg"}}
            """.trimIndent()
        )
        System.setProperty("guardian.ntfy.base", "${push.base}/lines")
        service = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
        waitUntil { AlertStore.list(app).isNotEmpty() }
        service!!.destroy()
        service = null

        val stored = AlertStore.list(app)
        assertTrue(stored.all { it.id == "../x" && it.photoPath == null && it.time == 1_700_000_000_000 })
        assertFalse(File(app.filesDir, "x.jpg").exists())
        assertTrue(ShadowLog.getLogsForTag("AlertService").any { it.msg.startsWith("parse error") })
    }

    @Test
    fun storeKeepsTwoHundredNewestAndReadsCorruptArchiveAsEmpty() {
        for (i in 0..200) AlertStore.add(app, AlertItem("$i", i * 1000L, "t$i", "m", null, 3))
        val list = AlertStore.list(app)
        assertEquals(200, list.size)
        assertEquals(listOf("200", "1"), listOf(list.first().id, list.last().id))

        File(app.filesDir, "alerts.json").writeText("{not an array")
        assertTrue(AlertStore.list(app).isEmpty())
    }
}
