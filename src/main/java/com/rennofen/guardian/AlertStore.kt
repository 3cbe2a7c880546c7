/*
 * Keeps up to 200 alerts, newest first, as one JSON array in alerts.json under the app's files
 * directory, with cached photos in a photos subfolder. add and list share one lock, so their
 * read-modify-write steps do not interleave within the process. readArray treats a missing or
 * unparsable file as an empty archive.
 */
package com.rennofen.guardian

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/** On-disk archive of person alerts. */
object AlertStore {
    private const val FILE = "alerts.json"
    private const val MAX = 200
    /**
     * Each alert is added from its own thread, so this lock orders the read-modify-write steps.
     */
    private val lock = Any()

    /**
     * mkdirs runs on every call and leaves an existing directory as it is.
     */
    fun photosDir(ctx: Context): File =
        File(ctx.filesDir, "photos").apply { mkdirs() }

    fun add(ctx: Context, item: AlertItem) {
        synchronized(lock) {
            val arr = readArray(ctx)
            val obj = JSONObject().apply {
                put("id", item.id)
                put("time", item.time)
                put("title", item.title)
                put("message", item.message)
                // A missing photo is stored as an empty string, which list turns back into null.
                put("photoPath", item.photoPath ?: "")
                put("priority", item.priority)
            }
            // The new item goes first, then older ones are copied until the array holds MAX. With
            // 200 stored, the new one plus the first 199 are kept and the oldest is dropped.
            val newArr = JSONArray().apply {
                put(obj)
                for (i in 0 until arr.length()) {
                    if (length() >= MAX) break
                    put(arr.getJSONObject(i))
                }
            }
            // The whole archive is rewritten on each add, into a side file that then replaces it in
            // one rename, so a write cut short leaves the old archive whole.
            val tmp = File(ctx.filesDir, "$FILE.tmp").apply { writeText(newArr.toString()) }
            Files.move(tmp.toPath(), File(ctx.filesDir, FILE).toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
    }

    fun list(ctx: Context): List<AlertItem> = synchronized(lock) {
        val arr = readArray(ctx)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Absent fields read as an empty string, time 0 or priority 3.
            AlertItem(
                id = o.optString("id"),
                time = o.optLong("time"),
                title = o.optString("title"),
                message = o.optString("message"),
                photoPath = o.optString("photoPath").ifBlank { null },
                priority = o.optInt("priority", 3)
            )
        }
    }

    private fun readArray(ctx: Context): JSONArray {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return JSONArray()
        return try { JSONArray(f.readText()) } catch (_: Exception) { JSONArray() }
    }

    /**
     * AlertService broadcasts this action, limited to this package, after each alert is stored.
     */
    const val ACTION_NEW_ALERT = "com.rennofen.guardian.NEW_ALERT"
}
