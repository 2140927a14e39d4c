/*
 * Request carrying an integer task code, one of the companion constants.
 */
package net.ralnevo.installtv.service

class AdbBounceServiceMessage(
    var task: Int
) {
    companion object {
        const val TASK_ASK_STATE = 0
        const val TASK_DISCONNECT = 1
    }
}
