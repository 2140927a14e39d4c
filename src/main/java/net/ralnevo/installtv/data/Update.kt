package net.ralnevo.installtv.data

/**
 * Update("", "") is the fallback UpdateParser returns when fetching or parsing fails.
 */
class Update(
    val url: String,
    val version: String
)
