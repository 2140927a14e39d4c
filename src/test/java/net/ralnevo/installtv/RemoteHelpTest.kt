package net.ralnevo.installtv

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.net.Socket
import java.util.Base64
import net.ralnevo.installtv.service.AdbBounceService
import net.ralnevo.installtv.ui.ADBActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w4000dp-h2000dp-mdpi")
class RemoteHelpTest : AppTest() {
    private var relay: Process? = null
    private var service: ServiceController<AdbBounceService>? = null
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopAll() {
        service?.destroy()
        relay?.destroyForcibly()?.waitFor()
        device("stop adbd")
    }

    /** Clicks Connect and, as the host, runs the foreground service that the screen started. */
    private fun connect(activity: Activity) {
        activity.findViewById<View>(R.id.connect).performClick()
        service = runStartedService(AdbBounceService::class.java).second
    }

    @Test
    fun remoteHelpBouncesTheCounterpartsAdbToTheLocalAdbd() {
        device("setprop service.adb.tcp.port 5555", "start adbd")
        relay = ProcessBuilder("python3", "stubs/relay.py", "15555", "15556").start()
        assertEquals("ready", relay!!.inputStream.bufferedReader().readLine())
        HttpsHosts(mapOf("/androidtv/adb/server.json" to json("""{"address":"relay.tvtools.example","port":15555}"""))).use {
            val activity = adbScreen<ADBActivity>()
            connect(activity)
            waitUntil { activity.text(R.id.status_text) == "Stav: Čekám na protistranu" }
            assertEquals("Technik se připojí přes server relay.tvtools.example.", activity.text(R.id.adb_help_text3))
            assertEquals("15555", activity.text(R.id.note_port))

            // A screen opened while the service runs asks it for its state.
            val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, AdbBounceService::class.java) }
            shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
            val second = adbScreen<ADBActivity>()
            waitUntil { second.text(R.id.status_text) == "Stav: Čekám na protistranu" }

            val crypto = AdbCrypto.generateAdbKeyPair { Base64.getEncoder().encodeToString(it) }
            val connection = AdbConnection.create(Socket("127.0.0.1", 15556), crypto)
            connection.connect()
            val stream = connection.open("shell:echo ahoj")
            val output = StringBuilder()
            while (!stream.isClosed) output.append(runCatching { String(stream.read()) }.getOrDefault(""))
            assertEquals("ahoj\n", output.toString())
            waitUntil { activity.text(R.id.status_text) == "Stav: Připojeno k 127.0.0.1" }

            activity.findViewById<View>(R.id.disconnect).performClick()
            waitUntil { activity.text(R.id.status_text) == "Stav: Odpojeno" }
            assertTrue(activity.visible(R.id.connect))
            connection.close()
        }
    }

    @Test
    fun remoteHelpShowsAnErrorWithoutServer() {
        device("start adbd")
        HttpsHosts(emptyMap()).use {
            val activity = adbScreen<ADBActivity>()
            connect(activity)
            waitUntil { activity.text(R.id.status_text) == "Stav: Chyba" }
        }
    }
}
