package net.ralnevo.installtv.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.launch
import net.ralnevo.installtv.ADBPort
import net.ralnevo.installtv.DOWNLOAD_BUFFER_SIZE
import net.ralnevo.installtv.R
import net.ralnevo.installtv.data.ADBServerParser
import net.ralnevo.installtv.io
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Remote help: connects to the relay server and, once the counterpart speaks, bounces its traffic
 * to the local adbd and back. Its state reaches ADBActivity only through EventBus.
 */
class AdbBounceService : Service() {
    companion object {
        const val SERVER_URL = "https://tvtools.example/androidtv/adb/server.json"
        const val CHANNEL_ID = "remote_help"
        const val NOTIFICATION_ID = 1
    }

    private var state = AdbBounceServiceState(started = false)
    private var server: Socket? = null
    private var client: Socket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Vzdálená pomoc", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Vzdálená pomoc")
            .setSmallIcon(R.drawable.ic_android)
            .build())
        if (!state.started) {
            updateState { AdbBounceServiceState(AdbBounceServiceStateStatus.STARTING, true) }
            io.launch { bounce() }
        }
        return START_NOT_STICKY
    }

    private fun bounce() {
        try {
            val info = ADBServerParser.fetchADBServer(SERVER_URL)
            if (info.address.isBlank()) {
                updateState { it.apply { status = AdbBounceServiceStateStatus.ERROR; error = "Server není dostupný" } }
                return
            }
            val relay = Socket(info.address, info.port).also { server = it }
            updateState { it.apply { status = AdbBounceServiceStateStatus.WAITING; serverAddr = info.address; serverPort = info.port } }

            // The first bytes from the relay mean the counterpart has come.
            val first = ByteArray(DOWNLOAD_BUFFER_SIZE)
            val count = relay.getInputStream().read(first)
            if (count >= 0) {
                val adbd = Socket("127.0.0.1", ADBPort).also { client = it }
                updateState { it.apply {
                    status = AdbBounceServiceStateStatus.TALKING
                    clientAddr = adbd.inetAddress.hostAddress ?: ""
                    clientPort = adbd.port
                    clinetConnected = true
                } }
                adbd.getOutputStream().write(first, 0, count)
                io.launch { copy(adbd.getInputStream(), relay.getOutputStream()) }
                copy(relay.getInputStream(), adbd.getOutputStream())
            }
            closeSockets()
            updateState { it.apply { status = AdbBounceServiceStateStatus.CLOSED; started = false; clinetConnected = false } }
        } catch (e: Exception) {
            // Closing the sockets on disconnect ends the copies with an exception too.
            if (state.status != AdbBounceServiceStateStatus.STOPING && state.started) {
                closeSockets()
                updateState { it.apply { status = AdbBounceServiceStateStatus.ERROR; error = e.message.toString() } }
            }
        }
    }

    /**
     * Copies until either side closes; then both sockets are closed, which ends the other copy.
     */
    private fun copy(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to, DOWNLOAD_BUFFER_SIZE)
        } catch (e: IOException) {
        } finally {
            closeSockets()
        }
    }

    private fun closeSockets() {
        server?.close()
        client?.close()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(message: AdbBounceServiceMessage) {
        when (message.task) {
            AdbBounceServiceMessage.TASK_ASK_STATE -> updateState { it }
            AdbBounceServiceMessage.TASK_DISCONNECT -> {
                updateState { it.apply { status = AdbBounceServiceStateStatus.STOPING } }
                closeSockets()
                updateState { AdbBounceServiceState(started = false) }
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * Applies f to the state and posts a copy of the result, so that a later change does not
     * alter what a subscriber is about to show.
     */
    @Synchronized
    private fun updateState(f: (AdbBounceServiceState) -> AdbBounceServiceState) {
        state = f(state)
        EventBus.getDefault().post(state.run {
            AdbBounceServiceState(status, started, serverAddr, serverPort, clientAddr, clientPort, clinetConnected, error)
        })
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        closeSockets()
        super.onDestroy()
    }
}
