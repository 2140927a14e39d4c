/*
 * Mutable state snapshot; defaults are CLOSED status, started true, empty addresses and port 0 on
 * both sides.
 */
package net.ralnevo.installtv.service

class AdbBounceServiceState(
    var status: AdbBounceServiceStateStatus = AdbBounceServiceStateStatus.CLOSED,
    var started: Boolean = true,
    var serverAddr: String = "",
    var serverPort: Int = 0,
    var clientAddr: String = "",
    var clientPort: Int = 0,
    var clinetConnected: Boolean = false,
    var error: String = ""
) {
}
