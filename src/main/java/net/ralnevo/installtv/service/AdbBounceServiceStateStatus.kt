/*
 * Status values; CLOSED is the default in AdbBounceServiceState.
 */
package net.ralnevo.installtv.service

enum class AdbBounceServiceStateStatus {
    CLOSED,
    STARTING,
    WAITING,
    TALKING,
    STOPING,
    ERROR
}
