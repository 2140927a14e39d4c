// Stand-in for libsu's Shell (no reachable registry serves libsu), with only the members the app
// calls. It runs the commands for real in this machine's stand-in of the device shell: sh with the
// device's tools (stubs/device, installed into /system/bin) first on PATH, su as root.
package com.topjohnwu.superuser

class Shell private constructor() {

    class Result(val code: Int, val out: List<String>)

    class Job(private val root: Boolean, private val commands: Array<out String>) {
        fun exec(): Result {
            val script = "PATH=/system/bin:\$PATH; export PATH\n" + commands.joinToString("\n")
            val command = if (root) listOf("su", "root", "-c", script) else listOf("sh", "-c", script)
            return try {
                val process = ProcessBuilder(command).redirectErrorStream(true).start()
                val out = process.inputStream.bufferedReader().readLines()
                Result(process.waitFor(), out)
            } catch (e: java.io.IOException) {
                Result(-1, listOf(e.message.toString()))
            }
        }
    }

    companion object {
        @JvmStatic
        fun sh(vararg commands: String) = Job(false, commands)

        @JvmStatic
        fun su(vararg commands: String) = Job(true, commands)

        @JvmStatic
        fun rootAccess(): Boolean = su("id -u").exec().let { it.code == 0 && it.out == listOf("0") }
    }
}
