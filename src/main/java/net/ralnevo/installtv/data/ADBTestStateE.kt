/*
 * Outcome of an ADB test; UNKNOWN is the default in ADBTestState.
 */
package net.ralnevo.installtv.data

enum class ADBTestStateE {
    UNKNOWN,
    OK,
    ERROR
}
