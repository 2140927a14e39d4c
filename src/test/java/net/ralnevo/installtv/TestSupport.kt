package net.ralnevo.installtv

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.topjohnwu.superuser.Shell
import java.io.File
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric keeps static state between tests: each test gets a fresh EventBus (so that the
 * subscribers of earlier tests' activities, never destroyed, get nothing) and FileProvider forgets
 * the roots it cached, since each test has another external files dir.
 */
abstract class AppTest {
    @Before
    fun freshStatics() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/** Runs the main looper (its clock too) until cond holds. */
fun waitUntil(seconds: Int = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("condition not met in ${seconds}s")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Lets the app's background work go on for millis, then runs what it posted to the main looper. */
fun settle(millis: Long) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idle()
}

/** As the host: waits for the service start that the app asked for and runs its intent. */
fun <T : Service> runStartedService(service: Class<T>): Pair<Intent, ServiceController<T>> {
    var intent: Intent? = null
    waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.also { intent = it } != null }
    assertEquals(service.name, intent!!.component!!.className)
    return intent!! to Robolectric.buildService(service, intent).create().also { it.startCommand(0, 1) }
}

/** /sdcard stands for the device's storage here: what a test makes under it is removed after. */
fun onSdcard(test: () -> Unit) {
    val made = !File("/sdcard").exists()
    try {
        test()
    } finally {
        deleteDir(File(if (made) "/sdcard" else "/sdcard/Android/data/org.xbmc.kodi"))
    }
}

/** Runs commands in the device stand-in's shell as root. */
fun device(vararg commands: String): List<String> = Shell.su(*commands).exec().out

fun Activity.views(): List<View> {
    val all = mutableListOf<View>()
    fun walk(v: View) {
        all.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return all
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The app's https hosts (stubs/net/hosts) served on 127.0.0.1:443 with the stand-in's certificate;
 * routes maps a path to the response.
 */
class HttpsHosts(private val routes: Map<String, MockResponse>) : AutoCloseable {
    val server = MockWebServer()

    init {
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/net/keystore.p12").inputStream().use { keys.load(it, "installtv".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "installtv".toCharArray())
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        server.useHttps(context.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.shutdown()
}

fun json(body: String) = MockResponse().setBody(body)
