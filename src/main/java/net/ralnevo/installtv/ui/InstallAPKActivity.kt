/*
 * Runs a three-step leanback guided flow: a TV user picks an APK from a remote list, the app
 * downloads it into its external downloads directory and hands it to the system package installer.
 * The activity holds the shared state: the fetched item list, the selected index and a
 * backProtection counter that each step sets when it is created. Without a usable shortwire extra,
 * the zero step fetches the list in the background and pushes the first step, whose click stores
 * the index and pushes the second step. With the extra, a one-item list is built and the second
 * step opens directly; it downloads, shows progress in its only action, starts the installer and
 * finishes the activity.
 */
package net.ralnevo.installtv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralnevo.installtv.DOWNLOAD_BUFFER_SIZE
import net.ralnevo.installtv.R
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.io
import net.ralnevo.installtv.ui
import net.ralnevo.installtv.data.Item
import net.ralnevo.installtv.data.ItemParser

class InstallAPKActivity : FragmentActivity() {
    companion object {
        /**
         * Only ZeroStepFragment reads this, passing it to ItemParser.fetchItems.
         */
        const val URL = "https://apps.installtv.example/androidtv/apk/list.json"
        /**
         * A non-empty value under this key skips the list and becomes the only download source.
         */
        const val EXTRA_SHORTWIRE_URL = "EXTRA_SHORTWIRE_URL"
    }

    /**
     * The zero step sets this to 1 and the first step sets it to 2. The zero step's onResume
     * finishes the activity when the value is above 1, so backing out of the first step closes the
     * flow instead of showing the loading step again.
     */
    var backProtection: Int = 0
    /**
     * Index into list for the second step's lookup, so it must be set before that step's delayed
     * download reads it.
     */
    var selected: Int = -1
    /**
     * Assigned in onCreate for the shortwire path, or by the zero step's background fetch; reading
     * it before either throws UninitializedPropertyAccessException.
     */
    private lateinit var list: List<Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on a fresh start; none of the fields above is written to the saved state here.
        if (savedInstanceState == null) {
            var s = intent.getStringExtra(EXTRA_SHORTWIRE_URL)
            backProtection = 0
            if (s.isNullOrEmpty()) {
                GuidedStepSupportFragment.addAsRoot(this, InstallAPKActivity.ZeroStepFragment(), android.R.id.content)
            } else {
                // Wrapping the extra in a one-item list lets the second step use the same
                // list[selected] lookup, with selected 0 pointing at it.
                list = listOf(Item("","shortwire.apk",s,"",""))
                selected = 0
                GuidedStepSupportFragment.addAsRoot(this, InstallAPKActivity.SecondStepFragment(), android.R.id.content)
            }
        }
    }

    class ZeroStepFragment : GuidedStepSupportFragment() {
        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val title = "Stahuji seznam APK"
            val breadcrumb = "Instalace APK"
            val description = ""

            return GuidanceStylist.Guidance(title, description, breadcrumb,
                getActivity()!!.getDrawable(R.drawable.ic_android) )
        }

        /**
         * The list is assigned before the first step is added, so that step's onCreateActions
         * finds it filled. The add is posted to ui because fragment transactions belong on the
         * main thread.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            (getActivity() as InstallAPKActivity).backProtection = 1
            bg.launch {
                (getActivity() as InstallAPKActivity).list = ItemParser.fetchItems(InstallAPKActivity.URL)
                ui.launch { GuidedStepSupportFragment.add(fragmentManager, InstallAPKActivity.FirstStepFragment()) }
            }
        }

        override fun onResume() {
            super.onResume()
            // A value above 1 means the first step was already created, so resuming here can only
            // come from Back.
            if ((getActivity() as InstallAPKActivity).backProtection > 1) {
                (getActivity() as InstallAPKActivity).backProtection = 0
                getActivity()?.finishAfterTransition()
                return
            }
        }
    }

    class FirstStepFragment : GuidedStepSupportFragment() {
        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val title = "Vyber APK"
            val breadcrumb = "Instalace APK"
            val description = "Zde jsou k dispozici některé užitečné aplikace, které v Google Play nenajdeš."

            return GuidanceStylist.Guidance(title, description, breadcrumb,
                getActivity()!!.getDrawable(R.drawable.ic_android))
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val activity = getActivity() as InstallAPKActivity
            // Each action id equals its item's list index, which onGuidedActionClicked maps back
            // to selected.
            activity.list.forEachIndexed {i, item ->
                val action = GuidedAction.Builder(context)
                    .id(i.toLong())
                    .title(item.name)
                    .description(item.desc)
                    .multilineDescription(true)
                    .build()
                actions.add(action)
            }
        }

        override fun onGuidedActionClicked(action: GuidedAction) {
            // Any id outside 0..size-1 ends the activity instead of indexing the list.
            if (0 > action.id || (getActivity() as InstallAPKActivity).list.size <= action.id) {
                getActivity()!!.finishAfterTransition()
            } else {
                (getActivity() as InstallAPKActivity).selected = action.id.toInt()
                // The second step reads selected about a second after its creation, so the value
                // stored just above is the one it downloads.
                GuidedStepSupportFragment.add(fragmentManager!!, InstallAPKActivity.SecondStepFragment())
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (getActivity() as InstallAPKActivity).backProtection = 2
        }
    }

    class SecondStepFragment : GuidedStepSupportFragment() {
        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val title = "Stahuji APK"
            val breadcrumb = "Instalace APK"
            val description = ""

            return GuidanceStylist.Guidance(title, description, breadcrumb,
                getActivity()!!.getDrawable(R.drawable.ic_android))
        }

        /**
         * The single non-focusable action with an empty title serves as a status line that
         * reportProgress rewrites.
         */
        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val action = GuidedAction.Builder(context)
                .id(0L)
                .title("")
                .focusable(false)
                .build()
            actions.add(0, action)
        }

        /**
         * Rewrites action 0's title and notifies the list so the row redraws. Each caller posts it
         * through ui because it touches views.
         */
        fun reportProgress(text: String) {
            val action = actions[0]
            if (action != null) {
                action.title = text
                notifyActionChanged(0)
            }
        }

        private fun formatFileProviderIntent(context: Context, file: File, intent: Intent, intentType: String) : Intent {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException if the file is not under a path configured for that
            // authority.
            val apkURI = FileProvider.getUriForFile(
                context,
                context.getApplicationContext()
                    .getPackageName() + ".fileprovider", file
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.setDataAndType(apkURI, intentType)

            return intent
        }

        fun installApkAsFile(context: Context, filePath: File?) {
            if (filePath != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    formatFileProviderIntent(context, filePath, intent,
                        "application/vnd.android.package-archive")
                } else {
                    intent.setDataAndType(Uri.fromFile(filePath),
                        "application/vnd.android.package-archive")
                }
                // Needed because the caller passes the application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            bg.launch {
                delay(1000)

                // Back on this step leaves it without an activity, and nothing is downloaded.
                val activity = getActivity() as? InstallAPKActivity ?: return@launch
                // url is the download source, and simple names the file inside the app's external
                // downloads directory.
                val url = activity.list[activity.selected].url
                val filename = activity.list[activity.selected].simple
                // The download runs on the io context and yields true when the stream is fully
                // copied, false after an IOException.
                val downloaded = withContext(io.coroutineContext) {
                    val downloadPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    val file = File(downloadPath, filename)
                    // If the file already exists, createNewFile leaves it, and FileOutputStream
                    // truncates it before writing.
                    file.createNewFile()
                    val out = BufferedOutputStream(FileOutputStream(file))
                    try {
                        val data = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        var count: Int
                        var total: Int = 0
                        // Reads chunks of up to DOWNLOAD_BUFFER_SIZE bytes until read returns a
                        // negative count. The progress text uses integer kilobytes, e.g. a total
                        // of 5000 bytes shows as 4K.
                        BufferedInputStream(java.net.URL(url).openStream()).use { inp ->
                            while (true) {
                                count = inp.read(data)
                                total += count
                                ui.launch { reportProgress("Staženo ${total/1024}K")}
                                if (count < 0) break
                                out.write(data, 0, count)
                            }
                        }
                        true
                    } catch (e: IOException) {
                        // The toast and finish run on the UI thread; returning false keeps the
                        // install steps below from running.
                        ui.launch {
                            Toast.makeText(activity, "Chyba při stahování", Toast.LENGTH_LONG).show()
                            activity.finishAfterTransition()
                        }
                        false
                    } finally {
                        // Runs on success and failure alike, so a partly written file is still
                        // closed.
                        out.flush()
                        out.close()
                    }
                }
                // A failed download is not installed; the error toast and finish are scheduled.
                if (!downloaded) return@launch
                ui.launch { reportProgress("Staženo") }
 
                ui.launch { reportProgress("Instaluji") }
                // Rebuilds the same path used for the download. startActivity only hands the
                // intent to the system, so the steps below run without waiting for the installer's
                // result.
                withContext(io.coroutineContext) {
                    val downloadPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    val file = File(downloadPath, filename)
                    installApkAsFile(activity.applicationContext, file)
                }
                ui.launch { reportProgress("Instalováno...") }

                // Ends the flow: the toast is shown with the activity as context, then the
                // activity closes itself.
                ui.launch {
                    Toast.makeText(activity, "Úspěšně dokončeno", Toast.LENGTH_LONG).show()
                    activity.finishAfterTransition()
                }
            }
        }
    }
}
