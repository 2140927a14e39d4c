/*
 * Mutable test result pairing a status with captured console text, printed as "status: output".
 */
package net.ralnevo.installtv.data

class ADBTestState(
    var status: ADBTestStateE = ADBTestStateE.UNKNOWN,
    var console_output: String = ""
) {
    override fun toString(): String {
        return "$status: $console_output"
    }
}
