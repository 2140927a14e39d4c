package net.ralnevo.installtv

/**
 * ok tells whether the command ran; result holds its output when ok, otherwise the error message.
 */
class ADBResult (val ok: Boolean = false, val result: String = "")
