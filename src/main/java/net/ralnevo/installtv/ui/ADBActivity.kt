/*
 * Shows whether ADB is reachable on the device and lets the user start or stop AdbBounceService,
 * using one activity that hosts ADBFragment and, on demand, HelpFragment. Each time ADBFragment
 * resumes, setupUI shows a loading panel and runs the ADB, root and service checks inside
 * bg.launch. It then applies the results inside a nested ui.launch and hides the loading panel.
 * Service state arrives over the default EventBus as AdbBounceServiceState events, either
 * answering the TASK_ASK_STATE that setupUI posts or pushed by the service, and showServiceState
 * turns it into buttons, focus and status texts. Start goes through an Intent, stop through a
 * TASK_DISCONNECT message, and focusable buttons grow their padding while focused through
 * dynamicButtonListener.
 */
package net.ralnevo.installtv.ui

import android.content.Intent
import android.os.Build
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

import net.ralnevo.installtv.ADBPort
import net.ralnevo.installtv.R
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.isADBServiceRunning
import net.ralnevo.installtv.isAppServiceRunning
import net.ralnevo.installtv.rootExist
import net.ralnevo.installtv.rootSetup
import net.ralnevo.installtv.service.AdbBounceService
import net.ralnevo.installtv.service.AdbBounceServiceMessage
import net.ralnevo.installtv.service.AdbBounceServiceState
import net.ralnevo.installtv.service.AdbBounceServiceStateStatus
import net.ralnevo.installtv.ui
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hosts both fragments in android.R.id.content; both fragments cast their activity to ADBActivity
 * to reach dynamicButtonListener, so they depend on being inside this activity.
 */
class ADBActivity: FragmentActivity() {

    companion object {
        const val LOG_TAG = "ADB_ACTIVITY"
        /**
         * Used both as the fragment tag and as the back stack entry name when HelpFragment is
         * pushed.
         */
        const val TAG_ADB_FRAGMENT = "ADB_FRAGMENT"
        const val TAG_HELP_FRAGMENT = "HELP_FRAGMENT"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Puts a new ADBFragment into the content area on each creation; the activity has no
        // layout of its own.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ADBFragment(), TAG_ADB_FRAGMENT)
            .commit()

    }

    // enlarges the button padding (in dp) while it has focus
    fun dynamicButtonListener(smallH: Int, smallV: Int, bigH: Int, bigV: Int) : View.OnFocusChangeListener {
        // Density is read on every focus change and the arguments are in dp; adding 0.5f before
        // toInt rounds positive values to the nearest pixel.
        return View.OnFocusChangeListener { view, hasFocus ->
            val resources = this@ADBActivity.resources
            val scale = resources.displayMetrics.density
            val x: Int
            val y: Int
            if (hasFocus) {
                // Example at density 1.33: bigH 24 gives 31.92 + 0.5 = 32.42, so 32 px, while
                // smallH 16 gives 21.28 + 0.5 = 21.78, so 21 px.
                x = (bigH * scale + 0.5f).toInt()
                y = (bigV * scale + 0.5f).toInt()
            } else {
                x = (smallH * scale + 0.5f).toInt()
                y = (smallV * scale + 0.5f).toInt()
            }

            // Left and right both get x, top and bottom both get y, replacing any padding the
            // layout set.
            view?.setPadding(x, y, x, y)
        }
    }


    class ADBFragment: Fragment()
    {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            return inflater.inflate(R.layout.adb_fragment, container, false)
        }

        override fun onResume() {
            // setupUI runs on every resume, including the return from HelpFragment, so the checks
            // and listeners are rebuilt each time.
            setupUI()
            super.onResume()
        }

        fun setupUI() {

            // set loading state
            requireView().findViewById<LinearLayout>(R.id.loading).visibility = View.VISIBLE
            // The loading panel stays until the ui.launch block below finishes; if that block
            // returns early for want of a view, both panels keep this state until the next
            // setupUI.
            requireView().findViewById<LinearLayout>(R.id.rest).visibility = View.GONE

            // setup button to help fragment
            requireView().findViewById<Button>(R.id.manual).setOnClickListener {
                goHelpFragment()
            }
            // Listeners are assigned again on each call and replace the earlier ones rather than
            // adding to them.
            requireView().findViewById<Button>(R.id.manual).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(16, 16, 24, 24)


            bg.launch {
                val port = ADBPort
                // Both conditions must hold: a port of 1000 or less counts as ADB not running even
                // if isADBServiceRunning returns true.
                val adbRunning = isADBServiceRunning() && (port > 1000)
                val rootExist = rootExist()
                // This string must match the fully qualified class name of AdbBounceService. If
                // the class is renamed or moved, the running service is no longer detected.
                // A screen closed meanwhile has no activity and needs no checks.
                val serviceRunning = isAppServiceRunning(activity ?: return@launch, "net.ralnevo.installtv.service.AdbBounceService")
                ui.launch {
                    // Without a view (help shown, or the screen closed) nothing is shown; the
                    // next onResume checks again.
                    if (view == null) return@launch

                    requireView().findViewById<Button>(R.id.root).visibility = if (rootExist) View.VISIBLE else View.GONE
                    if (rootExist) {
                        // setup root button
                        requireView().findViewById<Button>(R.id.root).setOnClickListener {
                            bg.launch {
                                // rootSetup runs inside bg.launch, and the view refresh is handed
                                // to ui.launch after it returns.
                                rootSetup()
                                ui.launch {
                                    // Re-runs the whole setup after rootSetup, so the
                                    // ready/not-ready views show the state that root produced;
                                    // without a view, the next onResume does it.
                                    if (view != null) setupUI()
                                }
                            }
                        }
                        requireView().findViewById<Button>(R.id.root).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(16, 16, 24, 24)
                    }

                    // show green view if adb is ready
                    requireView().findViewById<LinearLayout>(R.id.ready).visibility = if (adbRunning) View.VISIBLE else View.GONE
                    // show red view if not
                    requireView().findViewById<LinearLayout>(R.id.not_ready).visibility = if (adbRunning) View.GONE else View.VISIBLE
                    // set focus to manual button if adb is not running
                    if (!adbRunning) {
                        // This focus can be moved again at once: with no service running,
                        // showServiceState below focuses connect; with a running service, the
                        // answering state event moves focus when it arrives.
                        requireView().findViewById<Button>(R.id.manual).requestFocus()
                    }

                    // and update source of adb connection if it is running
                    requireView().findViewById<TextView>(R.id.adb_help_text2).visibility = if (adbRunning) View.VISIBLE else View.GONE
                    requireView().findViewById<TextView>(R.id.adb_help_text3).visibility = if (adbRunning) View.VISIBLE else View.GONE
                    // Starts with the literal server argument; showServiceState replaces it with
                    // state.serverAddr when the service reports WAITING or TALKING.
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, "server")

                    Log.d(LOG_TAG, "service_running: $serviceRunning")
                    if (serviceRunning) {
                        // Asks the running service to post its current AdbBounceServiceState; the
                        // answer reaches onMessageEvent because this fragment registered in
                        // onStart, which comes before onResume.
                        EventBus.getDefault().post(
                            AdbBounceServiceMessage(
                                AdbBounceServiceMessage.TASK_ASK_STATE
                            )
                        )
                    } else {
                        // With no service running, the screen is filled as if a not-started state
                        // had been received, so connect is shown and focused.
                        showServiceState(
                            AdbBounceServiceState(
                                started = false
                            )
                        )
                    }

                    // disable loading state
                    requireView().findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
                    // The content panel is revealed only after all visibility and text changes
                    // above have been applied.
                    requireView().findViewById<LinearLayout>(R.id.rest).visibility = View.VISIBLE

                }
            }
        }

        private fun goHelpFragment() {
            // Replaces ADBFragment and records the transaction on the back stack, so Back pops
            // HelpFragment and brings ADBFragment back through onResume; activity!! throws if the
            // fragment is detached.
            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(android.R.id.content, HelpFragment(), TAG_HELP_FRAGMENT)
                .addToBackStack(TAG_ADB_FRAGMENT)
                .commit()
        }

        /**
         * Delivered on the main thread, so showServiceState can touch views directly. Events are
         * received only between onStart and onStop. A state posted outside that window is missed,
         * and the onResume refresh covers it.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onMessageEvent(state: AdbBounceServiceState?) {
            Log.d(LOG_TAG, "got message from service")
            if (state != null) {
                showServiceState(state)
            }
        }


        /**
         * Rebuilds listeners, focus and texts each time a state arrives, and any started value
         * other than true counts as not started. requireView throws when no view exists; both
         * callers run while it does, setupUI after its view check and onMessageEvent between
         * onStart and onStop.
         */
        fun showServiceState(state: AdbBounceServiceState) {
            requireView().findViewById<Button>(R.id.connect).visibility = if (state.started == true) View.GONE else View.VISIBLE
            requireView().findViewById<Button>(R.id.disconnect).visibility = if (state.started != true) View.GONE else View.VISIBLE
            requireView().findViewById<TextView>(R.id.adb_help_text2).text =
                if (state.started == true) getString(R.string.adb_help_text2_connected)
                else getString(R.string.adb_help_text2_disconnected)
            requireView().findViewById<Button>(R.id.connect).setOnClickListener {
                startBGService()
            }
            requireView().findViewById<Button>(R.id.connect).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(18, 18, 24, 24)

            requireView().findViewById<Button>(R.id.disconnect).setOnClickListener {
                stopBGService()
            }
            requireView().findViewById<Button>(R.id.disconnect).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(18, 18, 24, 24)
            requireView().findViewById<Button>(R.id.leave).setOnClickListener {
                activity!!.finish()
            }
            requireView().findViewById<Button>(R.id.leave).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(18, 18, 24, 24)

            // Started gives focus to leave; not started gives it to connect, the one service
            // button then visible.
            if (state.started == true) {
                requireView().findViewById<Button>(R.id.leave).requestFocus()
            } else {
                requireView().findViewById<Button>(R.id.connect).requestFocus()
            }

            // Early return: for a not-started state the when below is skipped, so adb_help_text3
            // keeps whatever setupUI or an earlier call wrote.
            if (state.started != true) {
                // service not started, show service closed
                requireView().findViewById<TextView>(R.id.status_text).text =
                    getString(R.string.adb_state, "Odpojeno")

                requireView().findViewById<LinearLayout>(R.id.note).visibility = View.GONE
                return
            } else {
                // The note with state.serverPort is shown only while WAITING; every other started
                // status hides it.
                if (state.status == AdbBounceServiceStateStatus.WAITING) {
                    requireView().findViewById<TextView>(R.id.note_port).text = state.serverPort.toString()
                    requireView().findViewById<LinearLayout>(R.id.note).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.note).visibility = View.GONE
                }
            }

            // show based on state
            when (state.status) {
                    // Reached only with started true, so a started service reporting CLOSED gets
                    // the same status text as the not-started branch above.
                    AdbBounceServiceStateStatus.CLOSED -> {
                    requireView().findViewById<TextView>(R.id.status_text).text =
                        getString(R.string.adb_state, "Odpojeno")

                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, "server")
                }
                AdbBounceServiceStateStatus.STARTING -> {
                    requireView().findViewById<TextView>(R.id.status_text).text =
                        getString(R.string.adb_state, "Připojuji")
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, "server")
                }
                AdbBounceServiceStateStatus.WAITING -> {
                    requireView().findViewById<TextView>(R.id.status_text).text =
                        getString(R.string.adb_state, "Čekám na protistranu")
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, state.serverAddr)
                }
                AdbBounceServiceStateStatus.TALKING -> {
                    requireView().findViewById<TextView>(R.id.status_text).text =
                        getString(R.string.adb_state, "Připojeno k " + state.clientAddr)
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, state.serverAddr)
                }
                AdbBounceServiceStateStatus.STOPING -> {
                    requireView().findViewById<TextView>(R.id.status_text).text =
                        getString(R.string.adb_state, "Odpojuji")
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, "server")
                }
                AdbBounceServiceStateStatus.ERROR -> {
                    requireView().findViewById<TextView>(R.id.status_text).text = getString(
                        R.string.adb_state,
                        "Chyba"
                    )
                    requireView().findViewById<TextView>(R.id.adb_help_text3).text = getString(R.string.adb_help_text3, "server")
                }
            }
        }

        private fun startBGService() {
            // activity!! throws if the fragment has been detached by the time this block runs.
            ui.launch {
                Log.d(LOG_TAG, "service start clicked")
                val intent = Intent(activity!!, AdbBounceService::class.java)
                // From Android O on, startForegroundService is used, which obliges the started
                // service to call startForeground shortly after; both calls go through the
                // application context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity!!.applicationContext.startForegroundService(intent)
                } else {
                    activity!!.applicationContext.startService(intent)
                }
            }
        }

        private fun stopBGService() {
            // Stopping goes through TASK_DISCONNECT to the service rather than stopService. The UI
            // changes only when the service posts a new state.
            EventBus.getDefault().post(
                AdbBounceServiceMessage(
                    AdbBounceServiceMessage.TASK_DISCONNECT
                )
            )
        }


        override fun onStart() {
            super.onStart()
            // Registering here rather than in onResume means the reply to the TASK_ASK_STATE
            // posted from setupUI can be received; unregistering in onStop ends delivery before
            // the view is destroyed.
            EventBus.getDefault().register(this)
        }

        override fun onStop() {
            super.onStop()
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Help screen pushed by goHelpFragment; leaving it relies on Back popping the back stack
     * entry.
     */
    class HelpFragment: Fragment()
    {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.help_fragment, container, false)

            view.findViewById<Button>(R.id.open_settings).setOnClickListener {
                // Opens the system settings screen; the request code and result are not read in
                // this class.
                startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
            }
            view.findViewById<Button>(R.id.open_settings).onFocusChangeListener = (activity as ADBActivity).dynamicButtonListener(16, 16, 24, 24)
            // Initial focus for remote navigation lands on the settings button.
            view.findViewById<Button>(R.id.open_settings).requestFocus()

            return view
        }
    }
}
