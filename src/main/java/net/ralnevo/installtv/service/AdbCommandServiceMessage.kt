/*
 * Event tying a request id to one of the STATE_ codes plus extra text.
 */
package net.ralnevo.installtv.service

class AdbCommandServiceMessage(
    var id: String,
    var state: Int,
    var extra: String
) {
    companion object {
        const val STATE_STARTED = 0
        const val STATE_OK = 1
        const val STATE_ERROR = 2
        const val STATE_OUTPUT_UPDATE = 3
    }
}
