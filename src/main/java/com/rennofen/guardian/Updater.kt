package com.rennofen.guardian

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Self-update.
 *
 * Flow: fetch version.json -> if versionCode is newer than ours, download the
 * APK -> hand it to the system package installer (FileProvider intent). Android
 * shows its install confirmation sheet; nothing installs silently.
 */
object Updater {
    private const val TAG = "Updater"
    @Volatile private var busy = false

    /** Current installed versionCode (longVersionCode on API 28+). */
    fun currentVersion(ctx: Context): Int {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
    }

    /**
     * Starts a thread that fetches the manifest and, if newer, downloads the
     * APK. [onReady] runs on that thread with the downloaded file and the
     * advertised versionName; the caller is responsible for prompting the user.
     * A cached file for the same versionCode is reused instead of re-downloaded.
     */
    fun checkInBackground(ctx: Context, onReady: (File, String) -> Unit) {
        if (busy) return
        busy = true
        thread {
            try {
                val manifest = httpGet(Config.UPDATE_MANIFEST_URL)
                val o = JSONObject(manifest)
                val latest = o.getInt("versionCode")
                val latestName = o.optString("versionName", "").ifBlank { latest.toString() }
                val current = currentVersion(ctx)
                if (latest <= current) {
                    Log.i(TAG, "up to date (have $current, latest $latest)")
                    return@thread
                }

                val apk = File(ctx.cacheDir, "update-${latest}.apk")
                if (!apk.exists() || apk.length() <= 0L) {
                    val apkUrl = resolve(o.getString("apkUrl"))
                    Log.i(TAG, "downloading update $latest from $apkUrl")
                    // A network drop must never leave a truncated apk in the
                    // cache — the exists() check above would serve it. Stream to
                    // .part and only promote once the bytes on disk match
                    // Content-Length (absent header -> trust the stream close);
                    // any mismatch deletes, and the next check re-downloads.
                    val tmp = File(ctx.cacheDir, "update-${latest}.part")
                    val expected = download(apkUrl, tmp)
                    if (tmp.length() <= 0L || (expected > 0 && tmp.length() != expected)) {
                        Log.w(TAG, "download incomplete (${tmp.length()}/$expected), discarding")
                        tmp.delete()
                        return@thread
                    }
                    // Clean stale versions so the cache doesn't accumulate.
                    ctx.cacheDir.listFiles { f -> f.name.startsWith("update-") && f != tmp }
                        ?.forEach { it.delete() }
                    if (!tmp.renameTo(apk)) {
                        tmp.delete()
                        return@thread
                    }
                }
                Log.i(TAG, "update $latest ready: ${apk.length()} bytes")
                onReady(apk, latestName)
            } catch (e: Exception) {
                Log.w(TAG, "update check failed: ${e.message}")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Launch the system installer for [apk]. Called after the user agreed to
     * the update prompt.
     */
    fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", apk
        )
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(i)
    }

    private fun resolve(apkUrl: String): String {
        if (apkUrl.startsWith("http")) {
            require(URL(apkUrl).protocol.equals("https", ignoreCase = true)) {
                "apkUrl must use https"
            }
            return apkUrl
        }
        return Config.UPDATE_MANIFEST_URL.substringBeforeLast('/')
            .plus("/") + apkUrl.trimStart('/')
    }

    private fun httpGet(urlStr: String): String {
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
        }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Streams [urlStr] to [out]; returns Content-Length advertised (-1 unknown). */
    private fun download(urlStr: String, out: File): Long {
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        val expected = c.contentLengthLong
        c.inputStream.use { ins -> FileOutputStream(out).use { ins.copyTo(it) } }
        return expected
    }
}
