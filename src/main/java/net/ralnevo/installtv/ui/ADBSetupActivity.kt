/*
 * Shows a screen that checks whether the device's ADB daemon is usable and lets the user run a
 * test command through it. On each resume, ADBFragment shows a loading panel, reads the ADB port,
 * daemon state and root presence on the background scope, then returns to the ui scope to show
 * either the ready or the not-ready panel. The test button starts AdbCommandService with the id
 * "test", and the reply comes back as a sticky EventBus message that the fragment handles while
 * registered between onStart and onStop. The manual button swaps in HelpFragment on the back
 * stack, and every button enlarges its padding when focused.
 */
package net.ralnevo.installtv.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.launch

import net.ralnevo.installtv.R
import net.ralnevo.installtv.getADBPort
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.io
import net.ralnevo.installtv.isADBServiceRunning
import net.ralnevo.installtv.rootExist
import net.ralnevo.installtv.rootSetup
import net.ralnevo.installtv.ui
import net.ralnevo.installtv.data.ADBTestState
import net.ralnevo.installtv.data.ADBTestStateE
import net.ralnevo.installtv.service.AdbCommandService
import net.ralnevo.installtv.service.AdbCommandServiceMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ExperimentalUnsignedTypes
class ADBSetupActivity : FragmentActivity() {
    companion object {
        const val LOG_TAG = "ADB_SETUP_ACTIVITY"
        /**
         * Back-stack name under which the setup screen is kept while help is shown.
         */
        const val TAG_ADB_SETUP_FRAGMENT = "ADB_SETUP_FRAGMENT"
        const val TAG_HELP_FRAGMENT = "HELP_FRAGMENT"
    }

    class ADBFragment : Fragment() {
        /**
         * Set once the default state has been shown for a ready device, so later resumes do not
         * overwrite a test result already on screen; it lives only as long as this fragment
         * instance.
         */
        var alreadyOK = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.adb_setup_fragment, container, false)
        }

        override fun onResume() {
            // The view already exists at this point, so requireView inside setupUI does not throw.
            setupUI()
            super.onResume()
        }

        fun setupUI() {
            // Each run hides the content until the checks finish, so returning from help or
            // settings re-checks the device state.
            val load = requireView().findViewById<LinearLayout>(R.id.loading)
            load.visibility = View.VISIBLE
            val rest = requireView().findViewById<LinearLayout>(R.id.rest)
            rest.visibility = View.GONE
            requireView().findViewById<Button>(R.id.manual).setOnClickListener {
                goHelpFragment()
            }
            // The cast requires this fragment to be hosted by ADBSetupActivity; any other host
            // throws ClassCastException.
            requireView().findViewById<Button>(R.id.manual).setOnFocusChangeListener((activity as ADBSetupActivity).dynamicButtonListener(16,16,24,24))

            bg.launch {
                val port = getADBPort()
                val adbd_running = isADBServiceRunning()

                // Ready needs a running daemon and a port above 1000: a running daemon on port
                // 5555 is ready, while port 1000 or 0 is not.
                val adb_ready = adbd_running && port > 1000
                val root_exist = rootExist()
                ui.launch {
                    // Without a view (help shown, or the screen closed) nothing is shown; the
                    // next onResume checks again.
                    if (view == null) return@launch
                    requireView().findViewById<Button>(R.id.root).visibility = if (root_exist) View.VISIBLE else View.GONE
                    if (root_exist) {
                        requireView().findViewById<Button>(R.id.root).setOnClickListener {
                            bg.launch {
                                rootSetup()
                                ui.launch {
                                    // After root setup the whole check runs again to show the new
                                    // state; without a view, the next onResume does it.
                                    if (view != null) setupUI()
                                }
                            }
                        }
                        requireView().findViewById<Button>(R.id.root).setOnFocusChangeListener((activity as ADBSetupActivity).dynamicButtonListener(16,16,24,24))
                    }
                    // Exactly one of the ready and not-ready panels is visible, and focus moves to
                    // test or manual to match.
                    requireView().findViewById<LinearLayout>(R.id.ready).visibility =if(adb_ready) View.VISIBLE else View.GONE
                    requireView().findViewById<LinearLayout>(R.id.not_ready).visibility =if(!adb_ready) View.VISIBLE else View.GONE
                    if (adb_ready) {
                        requireView().findViewById<Button>(R.id.test).requestFocus()
                        if (!alreadyOK) {
                            showTestState(
                                ADBTestState()
                            )
                            alreadyOK=true
                        }
                    } else
                        requireView().findViewById<Button>(R.id.manual).requestFocus()
                    // The listener is set again on each setupUI run, and it replaces the earlier
                    // one rather than adding to it.
                    requireView().findViewById<Button>(R.id.test).setOnClickListener {
                        ui.launch {
                            showTestState(
                                ADBTestState()
                            )
                        }

                        // The "test" id is what onMessageEvent matches on; activity!! throws if
                        // the fragment has been detached before this coroutine runs.
                        io.launch {
                            val intent = Intent(activity, AdbCommandService::class.java)
                            intent.putExtra("CMD", "uname -a")
                            intent.putExtra("ID", "test")
                            activity!!.startService(intent)
                        }
                    }
                    val loading = requireView().findViewById<LinearLayout>(R.id.loading)
                    loading.visibility = View.GONE
                    val ready = requireView().findViewById<LinearLayout>(R.id.rest)
                    ready.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Because the event is sticky, a reply posted while the fragment was stopped, for example
         * during help, is delivered as soon as it registers again.
         */
        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        fun onMessageEvent(state: AdbCommandServiceMessage?) {
            Log.d(LOG_TAG,"got message from service")
            // Messages with other ids are ignored and left sticky.
            if (state != null && state.id == "test") {
                // Removing the sticky event stops the same result from being delivered again on
                // the next onStart.
                EventBus.getDefault().removeStickyEvent(state)
                showTestState(
                    ADBTestState(
                        if (state.state == AdbCommandServiceMessage.STATE_OK) ADBTestStateE.OK else ADBTestStateE.ERROR,
                        state.extra
                    )
                )
            }
        }

        override fun onStart() {
            super.onStart()
            // Registration is paired with onStop, so events reach only a started fragment whose
            // view exists for showTestState.
            EventBus.getDefault().register(this)
        }

        override fun onStop() {
            super.onStop()
            EventBus.getDefault().unregister(this)
        }

        /**
         * Writes the status and console output into the view; callers must ensure the view exists.
         */
        fun showTestState(state: ADBTestState) {
            Log.d(LOG_TAG,state.toString())
            val nice_text = when (state.status) {
                ADBTestStateE.OK -> "OK"
                ADBTestStateE.ERROR -> "Chyba"
                ADBTestStateE.UNKNOWN -> "Neznámý"
            }
            // The word chosen above is inserted into the adb_state format string.
            val new_state_text = getString(R.string.adb_state, nice_text)
            requireView().findViewById<TextView>(R.id.status_text).text = new_state_text
            requireView().findViewById<TextView>(R.id.console_output).text =
                state.console_output
        }

        private fun goHelpFragment() {
            // Replaces the whole content area. The back-stack entry lets Back restore ADBFragment,
            // whose recreated view runs setupUI again in onResume.
            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                .replace(android.R.id.content, HelpFragment(), TAG_HELP_FRAGMENT)
                .addToBackStack(TAG_ADB_SETUP_FRAGMENT).commit()
        }
    }

    class HelpFragment : Fragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val root = inflater.inflate(R.layout.help_fragment, container, false)
            root.findViewById<Button>(R.id.open_settings).setOnClickListener {
                // Opens the system settings screen.
                startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
            }
            root.findViewById<Button>(R.id.open_settings).setOnFocusChangeListener((activity as ADBSetupActivity).dynamicButtonListener(16,16,24,24))
            // Focus starts on the settings button so a remote can activate it at once.
            root.findViewById<Button>(R.id.open_settings).requestFocus()
            return root
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


            // Places the setup fragment directly in the activity's content area.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ADBFragment(), TAG_ADB_SETUP_FRAGMENT).commit()

    }

    // Switches a button's padding (given in dp) between the small and big size as it loses or gains focus.
    fun dynamicButtonListener(
        dpPaddingHSmall: Int,
        dpPaddingVSmall: Int,
        dpPaddingHBig: Int,
        dpPaddingVBig: Int) =
        object : View.OnFocusChangeListener {

            // Converts dp to px with round-half-up: at density 2.0, 24 dp becomes 24*2+0.5 = 48.5,
            // which is truncated to 48 px; at 1.5, 16 dp becomes 24.5, giving 24 px.
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                val scale = resources.displayMetrics.density
                val (px_x, px_y) = if (hasFocus) {
                    Pair((dpPaddingHBig * scale + 0.5f).toInt(),(dpPaddingVBig * scale + 0.5f).toInt())
                } else {
                    Pair((dpPaddingHSmall * scale + 0.5f).toInt(),(dpPaddingVSmall * scale + 0.5f).toInt())
                }
                // Uses the same horizontal and vertical padding on opposite sides; a null view is
                // ignored.
                view?.setPadding(px_x,px_y,px_x,px_y)
            }}

}
