/*
 * Fetches a JSON array of Item records from a URL with a blocking OkHttp call and decodes it with
 * Moshi, logging failures under TAG and returning an empty list instead of throwing.
 */
package net.ralnevo.installtv.data

import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request

object ItemParser {
    const val TAG = "ItemParser"

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Builds List<Item> as a runtime type, since List::class.java alone would drop the element
     * type.
     */
    private val type = Types.newParameterizedType(List::class.java, Item::class.java)
    private val adapter: JsonAdapter<List<Item>> = moshi.adapter(type)


    private val client = OkHttpClient()

    fun fetchItems(url: String) : List<Item> {
        // Left as "[]" when the call fails, so decoding yields an empty list.
        var response = "[]"

        val r = Request.Builder().url(url).build()

        try {
            client.newCall(r).execute().body()?.run {
                response = this.string()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }

        return try {
            adapter.fromJson(response)
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            emptyList()
        } ?: emptyList()
    }
}
