import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [cond] holds, for at most ten seconds. */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** The push-server stand-in on a free port, serving [folder]. */
fun startPushServer(folder: File): PushServer = PushServer.start(0, folder.toPath())

val PushServer.base get() = "http://127.0.0.1:${server.address.port}"

/** Publishes as `curl -d message -H Title -H Priority -H Attach base/topic` does. */
fun PushServer.publish(topic: String, title: String, priority: Int, message: String, attach: String? = null) {
    val c = URL("$base/$topic").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Title", title)
    c.setRequestProperty("Priority", priority.toString())
    attach?.let { c.setRequestProperty("Attach", it) }
    c.outputStream.use { it.write(message.toByteArray()) }
    check(c.responseCode == 200)
}

/** A real PNG image (decoded by native graphics). */
fun writeImage(f: File): File {
    val bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}
