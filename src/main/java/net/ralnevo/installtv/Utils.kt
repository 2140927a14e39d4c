package net.ralnevo.installtv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

val uiContext = Dispatchers.Main
val bgContext = Dispatchers.Default
val ioContext = Dispatchers.IO

const val DOWNLOAD_BUFFER_SIZE = 65536

val bg = CoroutineScope(bgContext)
val ui = CoroutineScope(uiContext)
val io = CoroutineScope(ioContext)

fun deleteDir(file: File) {

    // listFiles returns null for plain files, so recursion stops there and the file itself is
    // deleted.
    for (children in file.listFiles() ?: emptyArray())
        deleteDir(children)
    file.delete()
}

@JvmName("openMarketFrom") fun Context.openMarket(packAge: String) = openMarket(this, packAge)

 fun openMarket(ctx: Context, packAge: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    // A new task is required when ctx is not an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.data = Uri.parse("market://details?id=$packAge")
    try {
        ctx.startActivity(intent)
    }
    catch (ex: ActivityNotFoundException) {
        Toast.makeText(ctx, "Není nainstalován market", Toast.LENGTH_LONG).show()
    }
}
