package net.ralnevo.installtv

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import android.util.Log
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.topjohnwu.superuser.Shell
import java.io.File
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Sentinel from getADBPort when getprop fails or its output is not a number.
 */
const val WRONG_EXECUTION = -2

fun getADBPort(): Int {
    val res = Shell.sh("/system/bin/getprop service.adb.tcp.port").exec()
    if (res.code != 0) return WRONG_EXECUTION

    // Output lines are joined with ", ", so anything other than a single numeric line yields
    // WRONG_EXECUTION.
    return res.out.joinToString().trim().toIntOrNull() ?: WRONG_EXECUTION
}

fun isADBServiceRunning(): Boolean {
    val res = Shell.sh("/system/bin/getprop init.svc.adbd").exec()
    if (res.code != 0) return false
    return res.out.joinToString().trim().toLowerCase() == "running"
}

fun getADBRelatedProps(): String {
    val res = Shell.sh("/system/bin/getprop").exec()
    if (res.code != 0) return ""
    return res.out.filter{
        it.contains("adb", true) || it.contains("usb", true)
    }.joinToString(separator = "\n").trim()
}

fun rootExist(): Boolean {
    return Shell.rootAccess()
}

fun rootSetup() {
    // adbd reads the TCP port only when it starts, so it is stopped and started again after the
    // property is set.
    Shell.su("/system/bin/setprop service.adb.tcp.port 5555").exec()
    Shell.su("stop adbd").exec()
    Shell.su("start adbd").exec()
}

fun isAppServiceRunning(ctx: Context, serviceClassName: String): Boolean {
    val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Integer.MAX_VALUE asks for every running service rather than a capped list.
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (service.service.className == serviceClassName) {
            return true
        }
    }
    return false
}

fun getCrypto(ctx: Context): AdbCrypto {
    // The key pair is generated once and kept in filesDir, so adbd sees the key that it was
    // already allowed.
    val base64 = AdbBase64 { data -> Base64.encodeToString(data, Base64.DEFAULT) }
    val privateKey = File(ctx.filesDir, "adbkey")
    val publicKey = File(ctx.filesDir, "adbkey.pub")
    if (privateKey.exists() && publicKey.exists()) return AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey)
    return AdbCrypto.generateAdbKeyPair(base64).also { it.saveAdbKeyPair(privateKey, publicKey) }
}

fun performADBCommand(crypto: AdbCrypto, command: String, outputStream: OutputStream?): ADBResult {
    val port = getADBPort()
    if (port == WRONG_EXECUTION) return ADBResult(false, "Cannot find ADB port")
    var socket: Socket? = null

    val console = StringBuilder()

    try {
        socket = Socket("127.0.0.1", port)
        val connection = AdbConnection.create(socket, crypto)
        // Long.MAX_VALUE milliseconds means the connect call has no practical timeout.
        connection.connect(Long.MAX_VALUE, TimeUnit.MILLISECONDS, false)

        val stream = connection.open("shell:${command}")
        while (!stream.isClosed) {
            val bytes = stream.read()
            console.append(String(bytes, Charsets.US_ASCII))
            Log.d("ADB", String(bytes, Charsets.US_ASCII))
            outputStream?.write(bytes)
        }
        // The caller's stream is closed only on this normal path; an exception leaves it open.
        outputStream?.close()

        return ADBResult(true, console.toString())
    } catch (e: Exception) {
        // A closed stream after some output was received counts as success
        if (e.message.toString().equals("Stream closed") && console.isNotEmpty())
            return ADBResult(true, console.toString())

        Log.d("ADB", e.message.toString())
        return ADBResult(false, e.message.toString())
    } finally {
        // Closing the socket also ends the ADB connection that runs over it.
        socket?.close()
    }
}
