/*
 * Downloads JSON from a URL with a blocking OkHttp call and decodes it into an ADBServer with a
 * Moshi reflection adapter; any network or parse failure, or a null decode, ends in ADBServer("",
 * 0) instead of an exception.
 */
package net.ralnevo.installtv.data

import com.squareup.moshi.JsonAdapter
import okhttp3.OkHttpClient
import okhttp3.Request

object ADBServerParser {
    private val moshi = com.squareup.moshi.Moshi.Builder()
        .add(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory())
        .build()

    private val adapter: JsonAdapter<ADBServer> = moshi.adapter(ADBServer::class.java)

    private val client = OkHttpClient()

    fun fetchADBServer(url: String) : ADBServer {
        // Stays "{}" if the request throws or has no body, so decoding still runs.
        var response = "{}"

        val r = Request.Builder().url(url).build()

        try {
            client.newCall(r).execute().body()?.run {
                response = this.string()
            }
        } catch (e: Exception) {
        }

        return try {
            adapter.fromJson(response)
        } catch (e: Exception) {
            ADBServer("", 0)
        } ?: ADBServer("", 0)
    }
}
