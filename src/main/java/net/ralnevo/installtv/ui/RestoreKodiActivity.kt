/*
 * Runs a guided, multi-step TV flow that downloads a backup archive and restores it over the
 * org.xbmc.kodi app's data folder on shared storage. The activity holds the state the steps share:
 * the fetched item list, the chosen index and a back-navigation counter. Control moves forward by
 * stacking fragments: the zero step fetches the list, the half step asks the user to stop the
 * target app, the first step picks an item, and the second step downloads, checks, deletes,
 * extracts and cleans up. Each step reaches that state by casting its activity, so the steps only
 * work inside this activity.
 */
package net.ralnevo.installtv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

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

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader

import net.ralnevo.installtv.DOWNLOAD_BUFFER_SIZE
import net.ralnevo.installtv.R
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.deleteDir
import net.ralnevo.installtv.io
import net.ralnevo.installtv.ui
import net.ralnevo.installtv.data.Item
import net.ralnevo.installtv.data.ItemParser

/**
 * Hosts the guided steps and keeps the state they pass between them.
 */
class RestoreKodiActivity : FragmentActivity() {

    companion object {
        /**
         * Source of the item list that the zero step parses.
         */
        const val URL = "https://kodi.provider.example/androidtv/kodi/list.json"
    }

    /**
     * Filled by the zero step's background fetch before the half step is added, so the first step
     * can read it when it builds its actions.
     */
    private lateinit var list: List<Item>
    /**
     * Set to 0 on a fresh start, 1 by the zero step and 2 by the half step; the zero step finishes
     * the activity when it resumes with a value above 1.
     */
    var backProtection = 0
    /**
     * Index into list chosen in the first step; it stays -1 until a valid action is clicked.
     */
    var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // The root step is added only on a fresh start, because on recreation the fragment manager
        // restores the stacked steps itself.
        if (savedInstanceState == null) {
            backProtection = 0
            GuidedStepSupportFragment.addAsRoot(this, ZeroStepFragment(), android.R.id.content)
        }
    }

    /**
     * Shows a waiting screen while the list is fetched, then adds the half step on its own.
     */
    class ZeroStepFragment : GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance("Stahuju seznam záloh", "", "Obnovit KODI",
                activity!!.getDrawable(R.drawable.ic_kodi))
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (activity as RestoreKodiActivity).backProtection = 1
            // The fetch runs through bg, and the next step is added through ui once the list is
            // assigned.
            bg.launch {
                (activity as RestoreKodiActivity).list = ItemParser.fetchItems(URL)
                ui.launch {
                    GuidedStepSupportFragment.add(fragmentManager, HalfStepFragment())
                }
            }
        }

        /**
         * Going back from the half step resumes this step with the counter at 2, so the activity
         * closes instead of leaving the user on the waiting screen.
         */
        override fun onResume() {
            super.onResume()
            if ((activity as RestoreKodiActivity).backProtection > 1){
                (activity as RestoreKodiActivity).backProtection = 0
                activity?.finishAfterTransition()
            }
        }
    }

    /**
     * Asks the user to stop the target app before its data folder is replaced.
     */
    class HalfStepFragment : GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance("Ukončení Kodi", "Pro správné obnovení je zapotřebí, aby bylo kodi vypnuté, prosím vynuťte ukončení aplikace. Pokud nemáte KODI nainstalované zvolte 'Pokračovat'.", "Obnovit KODI",
                activity!!.getDrawable(R.drawable.ic_kodi))
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            actions.addAll(listOf(
                    GuidedAction.Builder(context).id(0).title("Vynutit zastavení").description("V postranním menu zvolte 'vynutit zastavení'. Absence znamená již ukončenou aplikaci.").build(),
                    GuidedAction.Builder(context).id(1).title("Pokračovat").description("").build()
                    ))
        }

        /**
         * Action 0 opens the system app-details screen, where the user can force-stop the app, and
         * leaves this step in place; action 1 moves on to choosing a backup.
         */
        override fun onGuidedActionClicked(action: GuidedAction) {
            when (action.id){
                0L -> {
                    val intent =
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.parse("package:org.xbmc.kodi")
                    intent.data = uri
                    startActivity(intent)
                }
                1L -> {
                    GuidedStepSupportFragment.add(fragmentManager, FirstStepFragment())
                }

            }
        }

        /**
         * Raising the counter to 2 here is what makes the zero step close the activity on back.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (activity as RestoreKodiActivity).backProtection = 2
        }
    }

    class FirstStepFragment : GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance("Vyber soubor záloh", "", "Obnovit KODI",
                activity!!.getDrawable(R.drawable.ic_kodi))
        }

        /**
         * Each action's id is the item's index in list, so a click maps straight back to the item.
         */
        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            (activity as RestoreKodiActivity).list.forEachIndexed {i,item ->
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
            // Ids outside 0 until list.size close the flow; with three items, ids 0 to 2 go on and
            // any other id finishes.
            if (0 > action.id || (activity as RestoreKodiActivity).list.size <= action.id){
                activity!!.finishAfterTransition()
            } else {
                (activity as RestoreKodiActivity).selected = action.id.toInt()
                GuidedStepSupportFragment.add(fragmentManager, SecondStepFragment())
            }
        }
    }

    /**
     * Does the restore in the background and shows its progress in a single action.
     */
    class SecondStepFragment : GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance("Instaluji zálohu", "", "Obnovit KODI",
                activity!!.getDrawable(R.drawable.ic_kodi))
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            val action = GuidedAction.Builder(context)
                .id(0)
                .title("")
                .focusable(false)
                .build()
            // The progress action is kept at index 0, because reportProgress reads and refreshes
            // exactly that slot.
            actions.add(0, action)
        }

        // Shows the given text as the title of the progress action.
        internal fun reportProgress(text: String?) {
            val action = actions[0]
            if (action != null) {
                action.title = text
                notifyActionChanged(0)
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Downloads the selected backup, replaces Kodi's data folder with it and removes the archive.
            bg.launch {
                // The pause gives the step time to show before the work starts.
                delay(1000)
                // Back on this step leaves it without an activity, and nothing is restored.
                val activity = activity as? RestoreKodiActivity ?: return@launch
                val url = activity.list[activity.selected].url
                val downloaded = withContext(io.coroutineContext) {
                    // The archive goes to a fixed path on shared storage, and the extract and
                    // cleanup stages reopen it by the same path.
                    val zipFile = File("/sdcard/kodi.zip")
                    zipFile.createNewFile()
                    val bos = BufferedOutputStream(FileOutputStream(zipFile))
                    try {
                        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        var totalBytes = 0
                        // The stream is copied in DOWNLOAD_BUFFER_SIZE chunks until read returns a
                        // negative count.
                        BufferedInputStream(java.net.URL(url).openStream()).use { bis ->
                            while (true) {
                                val readBytes = bis.read(buffer)
                                totalBytes += readBytes
                                // Progress shows whole kilobytes, so 2,097,152 bytes read appear
                                // as 2048K.
                                ui.launch {
                                    reportProgress("Staženo ${totalBytes / (1024)}K")
                                }
                                if (readBytes < 0) break
                                bos.write(buffer, 0, readBytes)
                            }
                        }
                        // A download that is no whole zip fails too, before Kodi's data is touched.
                        bos.flush()
                        // The archive is checked before anything is deleted, so a failed or
                        // cut-off download leaves the existing data folder in place.
                        if (!ZipFile(zipFile).isValidZipFile) throw IOException("not a whole zip")
                        true
                    } catch (e: IOException) {
                        ui.launch {
                            Toast.makeText(activity, "Chyba při stahování", Toast.LENGTH_LONG).show()
                            activity.finishAfterTransition()
                        }
                        false
                    } finally {
                        bos.flush()
                        bos.close()

                    }
                }
                if (!downloaded) return@launch

                ui.launch {
                    reportProgress("Staženo")
                }

                // The existing folder is deleted before extracting, so files that are missing from
                // the backup do not survive from the old data.
                val deleteFolderPath = "/sdcard/Android/data/org.xbmc.kodi"
                val unzipFolder = "/sdcard/Android/data"


                withContext(io.coroutineContext) {
                    val infodir = File(deleteFolderPath)
                    if (infodir.exists()) {
                        deleteDir(infodir)
                    }
                }

                ui.launch {

                    reportProgress("Rozbaluji...")
                }
                withContext(io.coroutineContext) {
                    val zipFile = ZipFile("/sdcard/kodi.zip")
                    // Resolving canonical paths removes any ".." parts, so the check below
                    // compares real locations.
                    val baseDir = File(unzipFolder).canonicalFile
                    for (header in zipFile.fileHeaders) {
                        val fileHeader = header as FileHeader
                        val target = File(baseDir, fileHeader.fileName).canonicalFile
                        // Only entries that resolve inside the data folder are extracted;
                        // "org.xbmc.kodi/files/a" lands under /sdcard/Android/data, while
                        // "../../x" resolves to /sdcard/x and is skipped.
                        if (target.path == baseDir.path || target.path.startsWith(baseDir.path + File.separator)) {
                            zipFile.extractFile(fileHeader, unzipFolder)
                        }
                    }
                }

                ui.launch {
                    reportProgress("Čištění...")
                }

                // The archive is removed only after extraction has finished reading it.
                withContext(io.coroutineContext) {
                    File("/sdcard/kodi.zip").delete()
                }

                // Success closes the whole flow and returns to the caller.
                ui.launch {
                    Toast.makeText(activity, "Úspěšně dokončeno", Toast.LENGTH_LONG).show()
                    activity.finishAfterTransition()
                }
            }
        }
    }
}
