/*
 * Runs a guided, multi-step TV wizard that fetches a list of backups, lets the user pick one,
 * downloads it to app storage, hands it to AdbCommandService for a restore, and then deletes the
 * file. The activity holds the shared state. The first step fills list in the background, the pick
 * step sets selected, and the steps write backProtection to decide whether returning to the first
 * step closes the activity. Each step is a nested GuidedStepSupportFragment that pushes the next
 * one with GuidedStepSupportFragment.add, so Back returns to the previous step. The download and
 * the restore share the file name kodi.ab in filesDir, and the service's result arrives as a
 * sticky EventBus message.
 */
package net.ralnevo.installtv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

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
import net.ralnevo.installtv.service.AdbCommandService
import net.ralnevo.installtv.service.AdbCommandServiceMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RestoreKodiActivity2 : FragmentActivity() {

    companion object {
        /**
         * Address passed to ItemParser.fetchItems to build list; each item supplies the name, desc
         * and abUrl used by the later steps.
         */
        const val URL: String = "https://backups.example/androidtv/kodi/list.json"
    }

    /**
     * Index into list of the backup picked in FirstStepFragment; it stays -1 until a pick is made,
     * and SecondStepFragment indexes list with it.
     */
    var selected: Int = -1
    /**
     * Step marker written by the steps: 1 while the first step is the newest, and 2 once
     * HalfStepFragment or ThirdStepFragment has been created. ZeroStepFragment.onResume closes the
     * activity when it sees a value above 1.
     */
    var backProtection:Int = 0
    /**
     * Assigned by the background job in ZeroStepFragment before HalfStepFragment is added, so
     * later steps can read it; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var list:List<Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the step stack
        // itself, so adding the root again would duplicate it.
        if (savedInstanceState == null) {
            backProtection = 0
            // addAsRoot places the first step without a back stack entry, so Back from it leaves
            // the activity.
            GuidedStepSupportFragment.addAsRoot(this, ZeroStepFragment(), android.R.id.content)
        }
    }

    /**
     * Loading step: it shows guidance only, fetches the backup list in the bg scope and then
     * advances on its own, without any user action.
     */
    class ZeroStepFragment: GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Stahuju seznam záloh",
                    "",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (activity as RestoreKodiActivity2).backProtection = 1
            // The next step is added only after list has been assigned, and the add is posted
            // through the ui scope rather than done inside the bg job.
            bg.launch {

                (activity as RestoreKodiActivity2).list = ItemParser.fetchItems(URL)
                ui.launch {
                    GuidedStepSupportFragment.add(fragmentManager, HalfStepFragment())
                }
            }
        }

        /**
         * On the first resume the value is 1, set in onCreate, so nothing happens. The value is
         * reset to 0 before finishing, so a later resume starts from a clean state.
         */
        override fun onResume() {
            super.onResume()
            // Coming back here from a later step closes the whole wizard
            if ((activity as RestoreKodiActivity2).backProtection > 1) {
                (activity as RestoreKodiActivity2).backProtection = 0
                activity?.finishAfterTransition()
            }
        }
    }

    /**
     * Asks the user to stop the target app before restoring. Creating this step raises
     * backProtection to 2, which arms the close-on-return check in ZeroStepFragment.
     */
    class HalfStepFragment: GuidedStepSupportFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (activity as RestoreKodiActivity2).backProtection = 2
        }

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Ukončení Kodi",
                    "Pro správné obnovení je zapotřebí, aby bylo kodi vypnuté, prosím vynuťte ukončení aplikace. Pokud nemáte KODI nainstalované zvolte 'Pokračovat'.",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        /**
         * Action ids 0 and 1 are the values matched in onGuidedActionClicked.
         */
        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            actions.addAll(listOf(
                    GuidedAction.Builder(context)
                            .id(0)
                            .title("Vynutit zastavení")
                            .description("V postranním menu zvolte 'vynutit zastavení'. Absence znamená již ukončenou aplikaci.")
                            .build(),
                    GuidedAction.Builder(context)
                            .id(1)
                            .title("Pokračovat")
                            .description("")
                            .build()
            ))
        }

        override fun onGuidedActionClicked(action: GuidedAction) {
            when (action.id) {
                0L -> {
                    // Opens the system app details page for the package in the Uri, where the user
                    // can force stop it; the wizard stays on this step underneath.
                    startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:org.xbmc.kodi")
                    })
                }
                1L -> {
                    // Continue pushes the backup picker; by this point list has already been
                    // loaded.
                    GuidedStepSupportFragment.add(fragmentManager, FirstStepFragment())
                }
            }
        }
    }

    /**
     * Backup picker: it adds one action per list entry and uses the entry's index as the action
     * id.
     */
    class FirstStepFragment: GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Vyber soubor záloh",
                    "",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        /**
         * Ids are list positions. For three items the ids are 0, 1 and 2, and
         * onGuidedActionClicked maps them back to entries.
         */
        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            (activity as RestoreKodiActivity2).list.forEachIndexed { i, item ->
                actions.add(GuidedAction.Builder(context)
                        .id(i.toLong())
                        .title(item.name)
                        .description(item.desc)
                        .multilineDescription(true)
                        .build()
                )
            }
        }

        override fun onGuidedActionClicked(action: GuidedAction) {

            val size = (activity as RestoreKodiActivity2).list.size
            // An id outside the range 0 until size ends the wizard. With size 3, id 3 finishes the
            // activity, while id 2 selects the third entry.
            if (0 > action.id || size <= action.id) {
                activity!!.finishAfterTransition()
            } else {
                (activity as RestoreKodiActivity2).selected = action.id.toInt()
                // selected must be set before SecondStepFragment is added, because its download
                // reads list[selected].
                GuidedStepSupportFragment.add(fragmentManager, SecondStepFragment())
            }


        }

    }

    /**
     * Download step: a single non-focusable action serves as a status line, and reportProgress
     * updates it while the chosen backup streams into filesDir.
     */
    class SecondStepFragment: GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Stahuji zálohu",
                    "",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            // The action is inserted at index 0 because reportProgress edits actions[0].
            actions.add(0, GuidedAction.Builder(context)
                    .id(0)
                    .title("")
                    .focusable(false)
                    .build())
        }

        /**
         * Changes the title of the status row and asks the list to redraw that row; the callers
         * here post it through ui.launch.
         */
        fun reportProgress(text: String) {
            val action: GuidedAction? = actions[0]
            if (action != null) {
                action.title = text
                notifyActionChanged(0);
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            bg.launch {
                delay(1000)
                // Back on this step leaves it without an activity, and nothing is downloaded.
                val activity = activity as? RestoreKodiActivity2 ?: return@launch
                // This is the abUrl of the entry chosen in FirstStepFragment.
                val url = activity.list[activity.selected].abUrl

                withContext(io.coroutineContext) {
                    val dir = activity.filesDir

                    // createNewFile only makes sure the file exists. FileOutputStream then
                    // truncates it, so a leftover kodi.ab from an earlier run is overwritten.
                    File(dir, "kodi.ab").also { it.createNewFile() }.apply {
                        FileOutputStream(this).buffered().use { out ->
                            try {
                                URL(url).openStream().buffered().use {
                                    // Each pass fills at most this many bytes of the chunk buffer.
                                    val dataBuffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                                    var bytesRead = 0
                                    var read = 0
                                    // Reads a chunk and reports progress before testing for end of stream
                                    while ({
                                                read = it.read(dataBuffer)
                                                bytesRead += read

                                                ui.launch {
                                                    // Shows whole kilobytes by integer division: after
                                                    // 12288 bytes it reads 12K, and after 1500 bytes it
                                                    // reads 1K.
                                                    reportProgress("Staženo ${bytesRead/1024}K")
                                                }

                                                read
                                            }() >= 0) {
                                        // Only the first read bytes of the buffer belong to this
                                        // pass.
                                        out.write(dataBuffer, 0, read)
                                    }
                                }

                            } catch (e: IOException) {
                                // On a network or file error the user sees a long toast, and the
                                // activity closes from the ui scope.
                                ui.launch {
                                    Toast.makeText(activity, "Chyba při stahování", Toast.LENGTH_LONG).show()
                                    activity.finishAfterTransition()
                                }
                            }

                            // Pushes the buffered bytes to the file before use closes the stream.
                            out.flush()
                        }
                    }
                }

                // Runs after the io block has finished and the stream has been closed. A step left
                // with Back meanwhile has no fragment manager and goes no further.
                ui.launch {
                    reportProgress("Staženo")
                    GuidedStepSupportFragment.add(fragmentManager ?: return@launch, ThirdStepFragment())
                }
            }

        }
    }

    /**
     * Instruction step before the restore. It sets backProtection to 2 again, so popping back to
     * the first step still closes the wizard.
     */
    class ThirdStepFragment: GuidedStepSupportFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            (activity as RestoreKodiActivity2).backProtection = 2
        }

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Obnova z ADB",
                    "Nyní budete vyzvání k potvrzení usb ladění a následně se objeví dialog pro obnovení dat. NEVYPLŇUJTE heslo. Obnovení může trvat i několik minut.",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            actions.addAll(listOf(
                    GuidedAction.Builder(context)
                            .id(0)
                            .title("Pusťme se do toho.")
                            .description("")
                            .build()
            ))
        }

        override fun onGuidedActionClicked(action: GuidedAction) {
            when (action.id) {
                0L -> {
                    // The single action 0 moves on to the step that starts the service.
                    GuidedStepSupportFragment.add(fragmentManager, ForthStepFragment())
                }
            }
        }
    }

    /**
     * Restore step: it starts AdbCommandService for kodi.ab and waits for its result on EventBus.
     * It then shows the outcome, deletes the downloaded file and finishes the activity.
     */
    class ForthStepFragment: GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            return GuidanceStylist.Guidance(
                    "Obnova z ADB",
                    "",
                    "Obnovit KODI",
                    activity!!.getDrawable(R.drawable.ic_kodi)
            )
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            // Same status-row pattern as SecondStepFragment; reportProgress below edits this
            // action at index 0.
            actions.add(0, GuidedAction.Builder(context)
                    .id(0)
                    .title("")
                    .focusable(false)
                    .build())
        }

        fun reportProgress(text: String) {
            val action: GuidedAction? = actions[0]
            if (action != null) {
                action.title = text
                notifyActionChanged(0);
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            bg.launch {
                // After a one-second wait, the status is shown and the service is started from the
                // ui scope.
                delay(1000)
                ui.launch {
                    reportProgress("Simuluji ADB příkaz")
                    Intent(activity, AdbCommandService::class.java).apply {
                        // CMD names the file SecondStepFragment wrote to filesDir. ID is the tag
                        // that onMessageEvent matches against the service's reply.
                        putExtra("CMD", "kodi.ab")
                        putExtra("ID", "restore")
                        putExtra("ACTION", "restore")
                        activity!!.startService(this)
                    }
                }
            }
        }

        /**
         * Because delivery is sticky, a result posted before this fragment registered in onStart
         * still arrives on registration, delivered on the main thread.
         */
        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        fun onMessageEvent(state: AdbCommandServiceMessage?) {

            Log.d("restore2", "got sticky message from service")

            if (state != null) {
                // Messages with any other id are ignored and stay sticky.
                if (state.id == "restore") {
                    // Removing the sticky event stops it from being delivered again when the
                    // fragment re-registers after onStop and onStart.
                    EventBus.getDefault().removeStickyEvent(state)
                    // STATE_OK means success. Any other value is shown as an error with
                    // state.extra.
                    val msg: String = if (state.state == AdbCommandServiceMessage.STATE_OK) {
                        "Obnovení se zdařilo"
                    } else {
                        "Chyba: ${state.extra}"
                    }

                    bg.launch {
                        // The delays spread the status updates out: the result appears after 0.5
                        // s, and the cleanup notice 1.5 s after that.
                        delay(500)

                        ui.launch {
                            reportProgress(msg)
                        }

                        delay(1500)

                        ui.launch {
                            reportProgress("Smazávám soubor zálohy")
                        }

                        withContext(io.coroutineContext) {
                            val dir = activity!!.filesDir
                            val f = File(dir, "kodi.ab")
                            // The file is deleted only if it exists, so a missing download causes
                            // no error here.
                            if (f.exists()) {
                                f.delete()
                            }
                        }

                        ui.launch {
                            reportProgress("Soubor zálohy smazán")
                            // The delay in the ui scope holds the final message for half a second
                            // before finishing. activity? skips finish if the fragment is already
                            // detached.
                            delay(500);
                            activity?.finish()
                        }
                    }
                }
            }

        }

        /**
         * Registration follows the visible lifetime: onStart registers and onStop unregisters, so
         * no result is handled while the step is stopped.
         */
        override fun onStart() {
            super.onStart()
            EventBus.getDefault().register(this);
        }

        override fun onStop() {
            super.onStop()
            EventBus.getDefault().unregister(this);
        }
    }

}
