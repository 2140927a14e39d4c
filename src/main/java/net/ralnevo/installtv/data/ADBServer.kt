package net.ralnevo.installtv.data

/**
 * The remote-help relay server. ADBServer("", 0) is the fallback ADBServerParser returns when
 * fetching or parsing fails.
 */
class ADBServer(
    val address: String,
    val port: Int
)
