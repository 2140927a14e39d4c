/*
 * Runs ADB work requested by intents: each intent gives an action, a command or file name, and an
 * id, and the work is launched on the bg coroutine scope with the crypto from getCrypto. Results
 * are posted as sticky AdbCommandServiceMessage events carrying the same id, so a listener can
 * match each outcome to its request.
 */
package net.ralnevo.installtv.service

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import net.ralnevo.installtv.ADBPort
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.getCrypto
import net.ralnevo.installtv.performADBCommand
import java.io.File
import java.io.InputStream
import java.net.Socket
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class AdbCommandService : IntentService("AdbCommandService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null)
            return

        // CMD and ID are required; a missing extra throws here before any work starts.
        val cmd = intent.getStringExtra("CMD")!!
        val id = intent.getStringExtra("ID")!!
        val action = intent.getStringExtra("ACTION") ?: "cmd"

        val crypto = getCrypto(this)

        // The work runs in a coroutine, so onHandleIntent returns before it finishes; an action
        // other than "cmd" or "restore" does nothing.
        bg.launch {
            when(action) {
                "cmd" -> performCommand(crypto, cmd, id)
                "restore" -> restore(crypto, cmd, id)
            }
        }

        Log.d("service", "handleintentonend")
    }

    private fun restore(crypto: AdbCrypto, filename: String, id: String) {
        var reader: InputStream? = null
        var socket: Socket? = null
        try {
            // The file name is resolved inside the app's private files directory.
            val file = File(this.filesDir, filename)
            reader = file.inputStream()

            socket = Socket("127.0.0.1", ADBPort)

            val connection = AdbConnection.create(socket, crypto)
            connection.connect()

            val buffer = ByteArray(1024)

            // The file is streamed in 1024-byte chunks into this "restore:" stream.
            val stream = connection.open("restore:")

            var bytesRead = reader.read(buffer)
            while (bytesRead != -1) {
                // The last read may fill only part of the buffer, so only the bytes read are sent;
                // 300 bytes read means 300 sent, not 1024.
                val slicedArray: ByteArray = buffer.copyOfRange(0, bytesRead)

                stream.write(slicedArray)

                bytesRead = reader.read(buffer)
            }

            stream.close()
            // Success is reported only when the whole file was sent; an error reports STATE_ERROR.
            emitMessage(AdbCommandServiceMessage(id, AdbCommandServiceMessage.STATE_OK, ""))
        } catch(e: Exception) {
            emitMessage(AdbCommandServiceMessage(id, AdbCommandServiceMessage.STATE_ERROR, e.message.toString()))
        } finally {
            // Closing the socket also ends the ADB connection that runs over it.
            reader?.close()
            socket?.close()
        }
    }

    fun performCommand(crypto: AdbCrypto, command: String, id: String) {
        val result = performADBCommand(crypto, command, null)

        emitMessage(AdbCommandServiceMessage(id, if (result.ok) AdbCommandServiceMessage.STATE_OK else AdbCommandServiceMessage.STATE_ERROR, result.result))
    }

    /**
     * Synchronized on the service instance, so posts from concurrent coroutines go out one at a
     * time.
     */
    @Synchronized
    private fun updateState(f: () -> Unit) {
        f()
    }

    fun emitMessage(message: AdbCommandServiceMessage) {
        updateState {
            // Sticky, so a subscriber that registers later still receives the latest message.
            EventBus.getDefault().postSticky(message)
        }
    }
}
