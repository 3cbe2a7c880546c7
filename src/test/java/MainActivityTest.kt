import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennofen.guardian.AlertItem
import com.rennofen.guardian.AlertService
import com.rennofen.guardian.AlertStore
import com.rennofen.guardian.Config
import com.rennofen.guardian.MainActivity
import com.rennofen.guardian.Prefs
import com.rennofen.guardian.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Launch as the launcher does: MAIN / LAUNCHER. */
fun launchMain() = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
).setup()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun startedService() = generateSequence { shadowOf(app).nextStartedService }.lastOrNull()

    @Test
    fun firstLaunchAsksRoleThatCantBeCancelledAndStartsService() {
        val activity = launchMain().get()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(null, startedService())

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Config.ROLE_FAMILY, Prefs.role(app))
        assertEquals("F", activity.findViewById<TextView>(R.id.roleIcon).text)
        assertEquals(AlertService::class.java.name, startedService()!!.component!!.className)
        assertEquals("Role set: Family", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun roleChipAndHeaderLongPressOpenCancellablePicker() {
        Prefs.setRole(app, Config.ROLE_FAMILY)
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.roleIcon).performClick()
        assertTrue(shadowOf(latestDialog()).isCancelable)
        latestDialog().cancel()

        activity.findViewById<View>(R.id.headerTitle).performLongClick()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing && shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Config.ROLE_MOM, Prefs.role(app))
        assertEquals("M", activity.findViewById<TextView>(R.id.roleIcon).text)
    }

    @Test
    fun statusShowsSetupStateAndEnableRestartsService() {
        Prefs.setRole(app, Config.ROLE_MOM)
        val activity = launchMain().get()
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals(activity.getString(R.string.status_needs_setup), status.text)
        assertEquals(ContextCompat.getColor(activity, R.color.amber), status.currentTextColor)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        startedService()
        activity.findViewById<View>(R.id.enableButton).performClick()
        assertEquals(activity.getString(R.string.status_protected), status.text)
        assertEquals(ContextCompat.getColor(activity, android.R.color.white), status.currentTextColor)
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(AlertService::class.java.name, startedService()!!.component!!.className)
    }

    @Test
    fun feedListsAlertsNewestFirstAndRefreshesOnNewAlert() {
        Prefs.setRole(app, Config.ROLE_FAMILY)
        val photo = writeImage(File(app.filesDir, "p.png"))
        AlertStore.add(app, AlertItem("a", 1_700_000_000_000, "Old", "first", null, 3))
        AlertStore.add(app, AlertItem("b", 1_700_000_600_000, "New", "second", photo.path, 5))
        val activity = launchMain().get()
        val feed = activity.findViewById<RecyclerView>(R.id.feedList)
        waitUntil { feed.childCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyText).visibility)

        fun row(i: Int) = feed.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("New", "Old"), listOf(text(0, R.id.rowTitle), text(1, R.id.rowTitle)))
        assertEquals(listOf("second", "first"), listOf(text(0, R.id.rowMessage), text(1, R.id.rowMessage)))
        val time = android.text.format.DateFormat.getTimeFormat(activity).format(1_700_000_600_000)
        assertTrue(text(0, R.id.rowTime).endsWith(time))
        val shown = row(0).findViewById<ImageView>(R.id.rowPhoto)
        assertTrue(shown.visibility == View.VISIBLE && shown.drawable != null)
        assertEquals(View.GONE, row(1).findViewById<ImageView>(R.id.rowPhoto).visibility)

        AlertStore.add(app, AlertItem("c", 1_700_001_200_000, "Newest", "third", null, 4))
        app.sendBroadcast(Intent(AlertStore.ACTION_NEW_ALERT).setPackage(app.packageName))
        waitUntil { feed.childCount == 3 }
        assertEquals("Newest", text(0, R.id.rowTitle))
    }
}
