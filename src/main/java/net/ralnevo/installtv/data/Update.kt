@file:JvmName("UpdateKt")

package net.ralnevo.installtv.data

/**
 * Update("", "") is the fallback UpdateParser returns when fetching or parsing fails.
 */
class Update(
    val url: String,
    val version: String
)

// Any non-blank version that differs from this build's version counts as newer.
fun Update.isNewerThanCurrentBuild() : Boolean {
    // A blank version is the fetch-failure fallback, so it never reports an update.
    return when {
        version.isBlank() -> false
        else -> version != "2.0.2"
    }
}
