/*
 * Drives the launcher screen: onCreate creates the alert channels, wires the buttons and feed
 * list, then either forces a role choice or runs setup. Picking a role saves it in Prefs and then
 * runs setup, so on first launch the service starts only once a role exists. While the activity is
 * resumed, a receiver for AlertStore.ACTION_NEW_ALERT reloads the feed, and onPause unregisters
 * it. Each resume also refreshes the status, the chip and the feed, and starts an Updater check
 * whose callback moves to the UI thread to offer the install.
 */
package com.rennofen.guardian

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Launcher UI: status line, setup and test buttons, the role chip and the
 * alert feed.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The launcher has to be registered as a field initializer, before the activity is started.
     * Its callback refreshes the status line whether or not the user grants the permission.
     */
    private val requestNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { updateStatus() }

    private lateinit var feed: RecyclerView
    private lateinit var empty: View
    /**
     * The adapter starts empty and loadFeed replaces its rows through submit.
     */
    private val adapter = AlertAdapter(emptyList())

    /**
     * This receiver is live only between onResume and onPause. Alerts stored while the screen is
     * hidden still appear, because onResume reloads the feed.
     */
    private val newAlertReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = loadFeed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AlertService.createChannels(this)

        findViewById<Button>(R.id.enableButton).setOnClickListener { runSetup() }
        findViewById<Button>(R.id.testButton).setOnClickListener { testAlarm() }

        feed = findViewById(R.id.feedList)
        empty = findViewById(R.id.emptyText)
        feed.layoutManager = LinearLayoutManager(this)
        feed.adapter = adapter

        // Both the M/F chip and a long press on the title open the role picker.
        findViewById<TextView>(R.id.roleIcon).setOnClickListener { showRolePicker(firstRun = false) }
        findViewById<TextView>(R.id.headerTitle).setOnLongClickListener {
            showRolePicker(firstRun = false); true
        }

        // First launch: force a role choice before the service is started.
        ensureRoleThenSetup()
    }

    private fun updateRoleChip() {
        val icon = findViewById<TextView>(R.id.roleIcon)
        // The stored role maps to a chip letter: "mom" gives M, "family" gives F, and null or any
        // other value gives "?".
        icon.text = when (Prefs.role(this)) {
            Config.ROLE_MOM -> "M"
            Config.ROLE_FAMILY -> "F"
            else -> "?"
        }
    }

    private fun ensureRoleThenSetup() {
        // A null role means none was ever chosen, so setup waits until the picker saves one.
        if (Prefs.role(this) == null) showRolePicker(firstRun = true) else runSetup()
    }

    private fun showRolePicker(firstRun: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.role_title))
            .setMessage(getString(R.string.role_message))
            .setCancelable(!firstRun)
            .setPositiveButton(getString(R.string.role_mom)) { _, _ ->
                Prefs.setRole(this, Config.ROLE_MOM); onRoleChosen(R.string.role_mom)
            }
            .setNegativeButton(getString(R.string.role_family)) { _, _ ->
                Prefs.setRole(this, Config.ROLE_FAMILY); onRoleChosen(R.string.role_family)
            }
            .show()
    }

    private fun onRoleChosen(labelRes: Int) {
        updateRoleChip()
        // Setup runs again after every pick, which cycles the alert service after a role change.
        runSetup()
        Toast.makeText(this, getString(R.string.role_set, getString(labelRes)), Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(newAlertReceiver, IntentFilter(AlertStore.ACTION_NEW_ALERT))
        updateStatus()
        updateRoleChip()
        loadFeed()
        // Update check on every resume. Prompt-not-force: the user taps
        // Update now and gets the Android install sheet.
        Updater.checkInBackground(this) { apk, versionName ->
            runOnUiThread { showUpdateDialog(apk, versionName) }
        }
    }

    private fun showUpdateDialog(apk: File, versionName: String) {
        // The update callback can arrive after the activity has finished, and building a dialog
        // then would fail. The offer is dropped, and the next resume finds the cached APK again.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_title))
            .setMessage(getString(R.string.update_message, versionName))
            .setPositiveButton(getString(R.string.update_now)) { _, _ -> Updater.install(this, apk) }
            .setNegativeButton(getString(R.string.update_later), null)
            .show()
    }

    override fun onPause() {
        super.onPause()
        // The exception is swallowed so an unregister without a matching register does not crash
        // onPause.
        try { unregisterReceiver(newAlertReceiver) } catch (_: Exception) {}
    }

    private fun loadFeed() {
        val list = AlertStore.list(this)
        adapter.submit(list)
        // The empty-state text shows only when the store returns zero alerts.
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Idempotent "make this phone fully protected": requests the notification
     * permission, asks for the battery-optimization exemption and restarts the
     * alert service. Safe to call on every open.
     */
    private fun runSetup() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        askIgnoreBattery()
        // Cycle the service so a repeat tap always re-runs its startup.
        stopService(Intent(this, AlertService::class.java))
        AlertService.start(this)
        updateStatus()
    }

    private fun askIgnoreBattery() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returning early when already exempt keeps the system prompt from reappearing on every
        // setup.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        try {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Exception) {
            // Some builds lack this intent; the status line keeps flagging it.
        }
    }

    /** Local self-test with no server round-trip — shows the alarm screen
     *  on this device. */
    private fun testAlarm() {
        val i = Intent(this, AlarmActivity::class.java).apply {
            // NEW_TASK allows the alarm screen to open as its own task; the test strings go under
            // the extra keys title and message.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("title", getString(R.string.test_title))
            putExtra("message", getString(R.string.test_message))
        }
        startActivity(i)
    }

    private fun updateStatus() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val battOk = pm.isIgnoringBatteryOptimizations(packageName)
        // Below API 33 notifications need no runtime grant, so notifOk is true.
        val notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        val tv = findViewById<TextView>(R.id.statusText)
        // Both checks must pass. For example, if notifications are granted but the battery
        // exemption is not, the line shows the needs-setup text in amber.
        if (battOk && notifOk) {
            tv.text = getString(R.string.status_protected)
            tv.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        } else {
            tv.text = getString(R.string.status_needs_setup)
            tv.setTextColor(ContextCompat.getColor(this, R.color.amber))
        }
    }
}
