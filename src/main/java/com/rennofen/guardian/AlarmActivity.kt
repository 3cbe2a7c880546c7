package com.rennofen.guardian

import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Full-screen alarm: title, message and photo of the alert, and the "I'm OK" button. */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        findViewById<TextView>(R.id.alarmTitle).text =
            intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: getString(R.string.alarm_default_title)
        findViewById<TextView>(R.id.alarmMessage).text = intent.getStringExtra("message") ?: ""
        intent.getStringExtra("photo")?.takeIf { it.isNotBlank() }?.let { loadPhoto(it) }

        findViewById<Button>(R.id.stopButton).setOnClickListener {
            // The alarm notification is ongoing, so only this stop clears it.
            getSystemService(NotificationManager::class.java).cancel(AlertService.ALARM_NOTIF_ID)
            finish()
        }
    }

    private fun loadPhoto(photoUrl: String) {
        // Fetched off the main thread, as AlertService fetches photos.
        thread {
            try {
                val c = (URL(photoUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                    instanceFollowRedirects = true
                }
                val bmp = c.inputStream.use { BitmapFactory.decodeStream(it) } ?: return@thread
                runOnUiThread {
                    findViewById<ImageView>(R.id.alarmPhoto).apply {
                        setImageBitmap(bmp)
                        visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                Log.w("AlarmActivity", "photo failed: ${e.message}")
            }
        }
    }
}
