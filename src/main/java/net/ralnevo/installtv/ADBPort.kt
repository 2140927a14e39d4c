package net.ralnevo.installtv

/**
 * adbd's current TCP port, read anew on each access since rootSetup changes it.
 */
val ADBPort: Int
    get() = getADBPort()
