package net.ralnevo.installtv

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import java.io.File
import net.ralnevo.installtv.service.AdbCommandService
import net.ralnevo.installtv.ui.ADBActivity
import net.ralnevo.installtv.ui.ADBSetupActivity
import net.ralnevo.installtv.ui.MenuField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun runStartedCommandService(): Intent = runStartedService(AdbCommandService::class.java).first

fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Opens an ADB screen and waits until it has checked adbd. */
inline fun <reified T : Activity> adbScreen(): T {
    val activity = Robolectric.buildActivity(T::class.java).setup().get()
    waitUntil { activity.visible(R.id.rest) }
    return activity
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w4000dp-h2000dp-mdpi")
class AdbSetupTest : AppTest() {
    @After
    fun stopDevice() {
        device("stop adbd", "setprop service.adb.tcp.port 5555", "rm -f /data/reboot.log")
    }

    @Test
    fun testButtonRunsUnameOverAdb() {
        device("setprop service.adb.tcp.port 5555", "start adbd")
        val activity = adbScreen<ADBSetupActivity>()
        assertTrue(activity.visible(R.id.ready))
        activity.findViewById<View>(R.id.test).performClick()
        assertEquals("uname -a", runStartedCommandService().getStringExtra("CMD"))
        waitUntil { activity.text(R.id.status_text) == "Stav: OK" }
        assertEquals(device("uname -a").joinToString("\n"), activity.text(R.id.console_output).trim())
    }

    @Test
    fun testEndsInErrorWhenAdbdOrItsPortIsGone() {
        device("start adbd")
        val activity = adbScreen<ADBSetupActivity>()
        for ((change, error) in listOf("stop adbd" to "Connection refused",
                "rm /data/property/service.adb.tcp.port" to "Cannot find ADB port")) {
            device(change)
            activity.findViewById<View>(R.id.test).performClick()
            runStartedCommandService()
            waitUntil { activity.text(R.id.console_output) == error }
            assertEquals("Stav: Chyba", activity.text(R.id.status_text))
        }
    }

    @Test
    fun rootButtonRestartsAdbdOnPort5555() {
        device("setprop service.adb.tcp.port 700", "start adbd")
        val activity = adbScreen<ADBSetupActivity>()
        assertTrue(activity.visible(R.id.not_ready))
        assertTrue(activity.visible(R.id.root))
        activity.findViewById<View>(R.id.root).performClick()
        waitUntil { activity.visible(R.id.ready) }
        assertEquals(listOf("5555", "running"), device("getprop service.adb.tcp.port", "getprop init.svc.adbd"))
        assertTrue(java.net.Socket("127.0.0.1", 5555).use { it.isConnected })
    }

    @Test
    fun helpLeadsToSystemSettings() {
        val activity = adbScreen<ADBSetupActivity>()
        assertTrue(activity.visible(R.id.not_ready))
        activity.findViewById<View>(R.id.manual).performClick()
        waitUntil { activity.findViewById<View>(R.id.open_settings) != null }
        activity.findViewById<View>(R.id.open_settings).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun helpOpenedBeforeTheChecksEndShowsThemOnTheWayBack() {
        for (screen in listOf(ADBSetupActivity::class.java, ADBActivity::class.java)) {
            // adbd's state is a pipe here, so the checks wait until help shows.
            device("rm -f /data/property/init.svc.adbd", "mkfifo /data/property/init.svc.adbd")
            val activity = Robolectric.buildActivity(screen).setup().get()
            activity.findViewById<View>(R.id.manual).performClick()
            waitUntil { activity.findViewById<View>(R.id.open_settings) != null }
            device("echo stopped > /data/property/init.svc.adbd", "rm /data/property/init.svc.adbd")
            settle(500)
            activity.onBackPressed()
            waitUntil { activity.visible(R.id.rest) }
        }
    }

    @Test
    fun rebootTileSendsRebootToTheDevice() {
        device("start adbd", "rm -f /data/reboot.log")
        mainMenu().click(MenuField.ADB_REBOOT)
        assertEquals("reboot", runStartedCommandService().getStringExtra("CMD"))
        waitUntil { File("/data/reboot.log").exists() }
        assertEquals("reboot ", File("/data/reboot.log").readText().trimEnd('\n'))
    }
}
