/*
 * Runs a foreground service that keeps a streaming HTTP connection open to Config.NTFY_BASE and
 * turns each JSON message line into an alarm or an info notification, then archives it. onCreate
 * posts the ongoing status notification and takes a partial wake lock that is held until
 * onDestroy. onStartCommand starts one worker thread running streamLoop, which reconnects with
 * growing delays after any drop or error. The volatile running flag and current connection are
 * shared between the worker and the main thread, so onDestroy can stop the loop and unblock a
 * pending read.
 */
package com.rennofen.guardian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class AlertService : Service() {

    companion object {
        private const val TAG = "AlertService"
        const val SERVICE_CHANNEL = "guardian_service"
        const val ALARM_CHANNEL = "guardian_alarm"
        const val INFO_CHANNEL = "guardian_info"
        const val SERVICE_NOTIF_ID = 1
        const val ALARM_NOTIF_ID = 2

        /**
         * startForegroundService requires the service to call startForeground soon after it
         * starts, which onCreate does first thing.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, AlertService::class.java)
            ctx.startForegroundService(i)
        }

        /**
         * Returns quietly when no NotificationManager is available; re-creating an existing
         * channel ID does not reset the user's importance or vibration settings.
         */
        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(SERVICE_CHANNEL, "Protection status", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Shows the app is watching the house" }
            )
            nm.createNotificationChannel(
                NotificationChannel(ALARM_CHANNEL, "Person alarm", NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = "Loud alert when a person is detected"
                        enableVibration(true)
                        setBypassDnd(true)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
            )
            nm.createNotificationChannel(
                NotificationChannel(INFO_CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * The worker checks this before each read and each reconnect; volatile because onStartCommand
     * and onDestroy write it from the main thread.
     */
    @Volatile private var running = false
    /**
     * Holds the connection that is open now so onDestroy can disconnect it, which makes a blocked
     * readLine throw and the loop exit.
     */
    @Volatile private var conn: HttpURLConnection? = null
    private var worker: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels(this)
        startForeground(SERVICE_NOTIF_ID, buildServiceNotification())
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Not reference counted and acquired with no timeout, so one release in onDestroy frees it
        // however many times the service starts.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "guardian:alert")
            .apply { setReferenceCounted(false); acquire() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on every start() call; the flag keeps a single worker. START_STICKY
        // restarts it with a null intent, which is never read.
        if (!running) {
            running = true
            worker = thread(start = true) { streamLoop() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Stop order: clear the flag first, then disconnect to break a blocked read, then
        // interrupt to break the backoff sleep.
        running = false
        try { conn?.disconnect() } catch (_: Exception) {}
        worker?.interrupt()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    private fun streamLoop() {
        // The delay before reconnecting goes 2 s, 4 s, 8 s, 16 s, then stays at 30 s; it resets to
        // 2 s once a stream opens.
        var backoff = 2000L
        while (running) {
            try {
                // Role and topics are read again on every connect, so a role change takes effect
                // on the next reconnect; the topics are joined with commas into one path segment.
                val topic = Config.topicsForRole(Prefs.role(this)).joinToString(",")
                val url = URL("${Config.NTFY_BASE}/$topic/json")
                val c = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    // It ends on server close, an error, disconnect() or a silence past
                    // Config.STREAM_READ_TIMEOUT, which a dropped route leaves.
                    readTimeout = Config.STREAM_READ_TIMEOUT // long-lived stream
                    requestMethod = "GET"
                    setRequestProperty("Connection", "keep-alive")
                }
                conn = c
                c.inputStream.use { ins ->
                    BufferedReader(InputStreamReader(ins)).use { br ->
                        backoff = 2000L
                        var line: String? = null
                        // readLine returns null when the server ends the stream, which leaves both
                        // use blocks and goes on to the normal backoff and reconnect.
                        while (running && br.readLine().also { line = it } != null) {
                            val l = line!!.trim()
                            if (l.isEmpty()) continue
                            handleLine(l)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors after a stop come from disconnect() and are not logged.
                if (running) Log.w(TAG, "stream error: ${e.message}")
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
                conn = null
            }
            if (!running) break
            // An interrupt from onDestroy ends the loop instead of waiting out the delay.
            try { Thread.sleep(backoff) } catch (_: InterruptedException) { break }
            backoff = minOf(backoff * 2, 30000L)
        }
        Log.i(TAG, "stream loop ended")
    }

    /**
     * Only lines whose event is "message" are acted on; other events return early. Missing fields
     * fall back: id to the current millis, title to "Alert", priority to 3. Time comes in seconds,
     * so 5 becomes 5000 ms.
     */
    private fun handleLine(line: String) {
        try {
            val o = JSONObject(line)
            if (o.optString("event") != "message") return
            val id = o.optString("id", System.currentTimeMillis().toString())
            val time = o.optLong("time", System.currentTimeMillis() / 1000) * 1000
            val title = o.optString("title", "Alert")
            val message = o.optString("message", "")
            val priority = o.optInt("priority", 3)
            val attachment = o.optJSONObject("attachment")
            // Null when there is no attachment or its url is blank.
            val photoUrl = attachment?.optString("url", "")?.takeIf { it.isNotBlank() }

            if (priority >= Config.ALARM_PRIORITY_MIN) {
                triggerAlarm(title, message, photoUrl)
            } else {
                showInfoNotification(title, message)
            }
            // The notification is shown before archiving, so a slow photo download does not delay
            // it.
            persist(id, time, title, message, priority, photoUrl)
        } catch (e: Exception) {
            Log.w(TAG, "parse error: ${e.message}")
        }
    }

    /**
     * Each message gets its own thread; AlertStore's lock orders their writes to the archive.
     */
    private fun persist(id: String, time: Long, title: String, message: String, priority: Int, photoUrl: String?) {
        // Download the snapshot off the stream thread.
        thread {
            var localPath: String? = null
            if (!photoUrl.isNullOrBlank()) {
                try {
                    val dir = AlertStore.photosDir(this)
                    val f = File(dir, "$id.jpg")
                    // Rejects an id that would put the file outside the photos directory. The
                    // exception is caught below, so the alert is stored with no photo.
                    require(f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                        "photo path outside photos directory"
                    }
                    val c = (URL(photoUrl).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10000; readTimeout = 15000
                        instanceFollowRedirects = true
                    }
                    c.inputStream.use { ins -> f.outputStream().use { out -> ins.copyTo(out) } }
                    // localPath stays null unless the download produced a non-empty file.
                    if (f.length() > 0) localPath = f.absolutePath
                } catch (e: Exception) {
                    Log.w(TAG, "feed photo cache failed: ${e.message}")
                }
            }
            // Stored whether or not the photo download worked; the broadcast then reaches only
            // this app's own receivers.
            AlertStore.add(this, AlertItem(id, time, title, message, localPath, priority))
            try {
                sendBroadcast(
                    Intent(AlertStore.ACTION_NEW_ALERT).setPackage(packageName)
                )
            } catch (_: Exception) {}
        }
    }

    private fun triggerAlarm(title: String, message: String, photoUrl: String?) {
        val full = Intent(this, AlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("title", title)
            putExtra("message", message)
            // Passes the remote URL, not a cached file, since the download in persist may not have
            // finished yet.
            putExtra("photo", photoUrl)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each alarm overwrites the extras of the
        // same PendingIntent, and the fixed ALARM_NOTIF_ID replaces any earlier alarm
        // notification.
        val pi = PendingIntent.getActivity(
            this, 0, full,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .setOngoing(true)
            .build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ALARM_NOTIF_ID, notif)
        try { startActivity(full) } catch (_: Exception) { /* heads-up notif remains */ }
    }

    private fun showInfoNotification(title: String, message: String) {
        val notif = NotificationCompat.Builder(this, INFO_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The ID is the current millis modulo 100000, from 0 to 99999, so info notifications
        // posted at different times usually stack instead of replacing each other.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), notif)
    }

    /**
     * Ongoing low-priority notification that startForeground shows while the service runs.
     */
    private fun buildServiceNotification() =
        NotificationCompat.Builder(this, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.service_title))
            .setContentText(getString(R.string.service_text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
}
