/*
 * Builds a leanback browse screen with three rows of MenuField tiles and sends each tile click to
 * an activity, a service, a settings screen or a file operation. adbCapable holds whether the ADB
 * service is running. It is refreshed in onActivityCreated and onResume, and GridItemPresenter
 * registers an observer on it for each tile that needs ADB, so those tiles can switch between
 * enabled and disabled looks. Install actions go through launchWithInstallPermission, which opens
 * the matching settings screen until the app may install packages. Update information is fetched
 * on the bg scope, and the code returns to the ui scope before it touches views or starts
 * activities.
 */
package net.ralnevo.installtv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import java.io.File

import kotlinx.coroutines.launch

import net.ralnevo.installtv.R
import net.ralnevo.installtv.bg
import net.ralnevo.installtv.isADBServiceRunning
import net.ralnevo.installtv.openMarket
import net.ralnevo.installtv.ui
import net.ralnevo.installtv.data.ObservableBoolean
import net.ralnevo.installtv.data.UpdateParser
import net.ralnevo.installtv.data.isNewerThanCurrentBuild
import net.ralnevo.installtv.service.AdbCommandService

class MainFragment : BrowseFragment() {
    /**
     * Starts false. GridItemPresenter attaches observers to it for the tiles that depend on ADB.
     */
    private val adbCapable = ObservableBoolean(false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onActivityCreated(savedInstanceState)
        // Refreshed before the rows are built, so the first tiles are bound against the current
        // service state.
        adbCapable.set(isADBServiceRunning())

        setupUIElements()
        loadRows()
        setupEventListeners()
    }

    override fun onResume() {
        // Checked again on every resume, because the ADB service may have started or stopped while
        // another screen, such as ADBSetupActivity, was in front.
        adbCapable.set(isADBServiceRunning())
        super.onResume()
    }

    private fun setupUIElements() {
        // Badge, when set, takes precedent over title
        title = "PF Tools 2.0.2"
        // HEADERS_ENABLED shows the column of row headers beside the rows.
        headersState = HEADERS_ENABLED

        // Set fastLane (or headers) background color
        brandColor = ContextCompat.getColor(activity, R.color.fastlane_background)
        // Set search icon color
        searchAffordanceColor =
            ContextCompat.getColor(activity, R.color.search_opaque)
    }

    /**
     * Each row gets its own GridItemPresenter and adapter, and the tiles keep the order of the
     * vararg arguments.
     */
    private fun makeRow(name: String, vararg items: MenuField): ListRow {

        val mGridPresenter = GridItemPresenter()
        val gridRowAdapter = ArrayObjectAdapter(mGridPresenter)
        for(i in items) {
            gridRowAdapter.add(i)
        }
        val gridHeader = HeaderItem(name)
        return ListRow(gridHeader, gridRowAdapter)
    }

    private fun loadRows() {
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        rowsAdapter.add(makeRow("ADB", MenuField.ADB))
        // On API 30 and above, the second row offers KODI_RESTRORE2 instead of KODI_RESTRORE, and
        // the tools row leaves out VYHUDROVAT_STREAM_CINEMA.
        val android11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        rowsAdapter.add(makeRow("Instalace",
            if (android11) MenuField.KODI_RESTRORE2 else MenuField.KODI_RESTRORE,
            MenuField.KODI_MARKET,
            MenuField.SLEDOVACI_MARKET,
            MenuField.APP_INSTALL
        ))

        // When android11 is true, the conditional entry is null and listOfNotNull drops it, so the
        // tools row has six tiles instead of seven.
        val tools = listOfNotNull(
            MenuField.REMOTE_HELP,
            MenuField.ADB_REBOOT,
            MenuField.SETTINGS,
            MenuField.DISABLE_YOUTUBE,
            if (!android11) MenuField.VYHUDROVAT_STREAM_CINEMA else null,
            MenuField.UNINSTALL,
            MenuField.UPDATE
        )
        // The spread operator turns the filtered list back into makeRow's vararg.
        rowsAdapter.add(makeRow("N\u00e1stroje", *tools.toTypedArray()))

        // The rows appear only once the fragment's adapter is assigned.
        adapter = rowsAdapter
    }

    private fun setupEventListeners() {

        setOnSearchClickedListener {
            // The count covers every MenuField constant, not only the ones placed in rows.
            Toast.makeText(activity,
                "Co bys hledal? Je tu ${MenuField.values().size} v\u011bc\u00ed!",
                Toast.LENGTH_LONG).show()
        }

        onItemViewClickedListener = ItemViewClickedListener()
    }

    /**
     * Only MenuField items are handled, and items of any other type are ignored. A constant
     * without its own branch shows its text in a short toast.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            if (item is MenuField) {
                when(item) {
                    MenuField.KODI_RESTRORE -> restoreKodi()
                    MenuField.KODI_RESTRORE2  -> restoreKodi2()
                    MenuField.KODI_MARKET -> activity.openMarket("org.xbmc.kodi")
                    MenuField.SLEDOVACI_MARKET -> {
                        activity.openMarket("cz.sledovanitv.android")
                    }
                    MenuField.APP_INSTALL -> apkInstall()
                    MenuField.DISABLE_YOUTUBE -> {
                        // Opens the system's app details screen for the package named below, where
                        // the user can act on that app. This code itself does not change the app.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val packAge = "com.google.android.youtube.tv"
                        intent.data = Uri.parse("package:$packAge")
                        activity.startActivity(intent)
                    }
                    MenuField.UNINSTALL -> {
                        // ACTION_DELETE with this app's own package asks the system to uninstall
                        // this app.
                        val intent = Intent(Intent.ACTION_DELETE)
                        intent.data = Uri.parse("package:net.ralnevo.installtv");
                        activity.startActivity(intent)
                    }
                    MenuField.VYHUDROVAT_STREAM_CINEMA -> {
                        Toast.makeText(activity,
                            "Promaz\u00e1v\u00e1m cache...",
                            Toast.LENGTH_LONG
                        ).show()
                        // The delete runs synchronously in the click handler. The directory is
                        // then recreated empty, so the path still exists afterwards.
                        deleteRecursive(
                            File("/sdcard/Android/data/org.xbmc.kodi/files/.kodi/userdata/Thumbnails")
                        )
                        File("/sdcard/Android/data/org.xbmc.kodi/files/.kodi/userdata/Thumbnails").mkdirs()
                        Toast.makeText(activity, "Maz\u00e1n\u00ed dokon\u010deno...", Toast.LENGTH_LONG).show()
                    }
                    MenuField.SETTINGS -> openSettings()
                    MenuField.REMOTE_HELP -> adbActivity()
                    MenuField.UPDATE -> updateInstall()
                    MenuField.ADB_REBOOT -> adbReboot()
                    MenuField.ADB -> adbSetup()
                    else -> Toast.makeText(activity, item.text, Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    private fun adbActivity() {

       val intent = Intent(activity, ADBActivity::class.java)
       startActivity(intent)

    }

    private fun openSettings() {
        startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
    }

    /**
     * Runs only after install permission is confirmed. A blank url means nothing happens. Unlike
     * the UPDATE tile, this path does not check isNewerThanCurrentBuild.
     */
    private fun updateInstall() {
        launchWithInstallPermission {
            bg.launch {
                val info = UpdateParser.fetchUpdate("https://tvtools.example/androidtv/apk/update.json")
                if (info.url.isNotBlank()) {
                    // The fetch runs on bg, so starting the activity is switched to the ui scope.
                    ui.launch {
                        val intent = Intent(activity, InstallAPKActivity::class.java)
                        intent.putExtra(
                            InstallAPKActivity.EXTRA_SHORTWIRE_URL,
                            info.url
                        )
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    private fun adbSetup() {
        val intent = Intent(activity, ADBSetupActivity::class.java)
        startActivity(intent)
    }

    private fun adbReboot() {
        // Passes the reboot command to AdbCommandService through the CMD and ID extras, and ID
        // reuses the command string.
        ui.launch {
            val intent = Intent(activity, AdbCommandService::class.java)
            intent.putExtra("CMD", "reboot")
            intent.putExtra("ID", "reboot")
            activity.startService(intent)
        }
    }

    companion object {
        private var TAG = "MainFragment"

        private val BACKGROUND_UPDATE_DELAY = 300
        /**
         * Pixel size given to every tile's layout params in onCreateViewHolder.
         */
        private var GRID_ITEM_WIDTH = 550
        private var GRID_ITEM_HEIGHT = 400
    }

    /**
     * Works depth-first, deleting children before their directory, because File.delete does not
     * remove a non-empty directory. listFiles returning null, for example when a directory can't
     * be read, is treated as empty. Results of delete are not checked, so part of the tree may
     * remain.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles() ?: emptyArray())
                deleteRecursive(child)
        fileOrDirectory.delete()
    }

    /**
     * On API 29 and above, a missing install permission opens the unknown-sources screen for this
     * package and returns, so the user must click the tile again after granting it. Below API 29
     * it goes straight to RestoreKodiActivity.
     */
    private fun restoreKodi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check if app can install packages
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                Toast.makeText(activity,
                    "Nejd\u0159\u00edv povol instalaci aplikac\u00ed",
                    Toast.LENGTH_LONG).show()
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                intent.data = Uri.parse("package:net.ralnevo.installtv")
                startActivity(intent)
                return
            }
        }

        val intent = Intent(activity, RestoreKodiActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Same permission gate as restoreKodi, but it starts RestoreKodiActivity2. It is reached only
     * through KODI_RESTRORE2, which loadRows shows on API 30 and above.
     */
    private fun restoreKodi2() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check if app can install packages
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                Toast.makeText(activity,
                    "Nejd\u0159\u00edv povol instalaci aplikac\u00ed",
                    Toast.LENGTH_LONG).show()
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                intent.data = Uri.parse("package:net.ralnevo.installtv")
                startActivity(intent)
                return
            }
        }

        val intent = Intent(activity, RestoreKodiActivity2::class.java)
        activity.startActivity(intent)
    }

    /**
     * Runs f only when installs are allowed. When they are not, f is dropped rather than queued,
     * and the user must repeat the action after changing the setting. From API 26 the per-app
     * canRequestPackageInstalls flag decides.
     */
    private fun launchWithInstallPermission(f: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Check if app can install packages
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                Toast.makeText(
                    activity,
                    "Nejd\u0159\u00edv povol instalaci aplikac\u00ed",
                    Toast.LENGTH_LONG
                ).show()
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                intent.data = Uri.parse("package:net.ralnevo.installtv")
                startActivity(intent)
            } else {
                f()
            }
        } else {
            // Before API 26 the global INSTALL_NON_MARKET_APPS setting decides. It is read with a
            // default of 0, so a missing value counts as off, and the general application settings
            // screen is opened instead of a per-app one.
            if (Settings.Secure.getInt(
                    activity.contentResolver,
                    Settings.Secure.INSTALL_NON_MARKET_APPS,
                    0
                ) == 0
            ) {
                Toast.makeText(
                    activity,
                    "Nejd\u0159\u00edv povol instalaci aplikac\u00ed",
                    Toast.LENGTH_LONG
                ).show()
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_SETTINGS
                startActivity(intent)
            } else {
                f()
            }
        }
    }

    /**
     * Starts InstallAPKActivity without EXTRA_SHORTWIRE_URL, unlike updateInstall.
     */
    private fun apkInstall() {
        launchWithInstallPermission {
            val intent = Intent(activity, InstallAPKActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Renders a MenuField as a fixed-size, focusable tile with a title and a subtitle. A
     * ViewHolder can be rebound to another item, so the state added in onBindViewHolder is undone
     * in onUnbindViewHolder.
     */
    inner class GridItemPresenter : Presenter() {
        /**
         * These colors are resolved once per presenter, when makeRow creates it during
         * onActivityCreated, while the fragment has its activity.
         */
        val enabled_color = ContextCompat.getColor(activity, R.color.default_background)
        val disabled_color = ContextCompat.getColor(activity, R.color.lb_grey)
        val highligh_color = ContextCompat.getColor(activity, R.color.brown_highlight)
        // The ADB observer of each bound tile, removed again when the tile is unbound.
        private val adbObservers = mutableMapOf<ViewHolder, (Boolean) -> Unit>()


        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.my_grid_item, parent, false)
            view.layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT )

            // Make the item focusable
            view.isFocusable = true
            view.isFocusableInTouchMode = true

            view.setBackgroundColor(enabled_color)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            // Get references to your views within the viewHolder
            val title = viewHolder.view.findViewById<TextView>(R.id.text1)
            val subtitle = viewHolder.view.findViewById<TextView>(R.id.text2)

            // Set the data from the item to the views
            val item = item as MenuField
            // The cast holds because makeRow only ever adds MenuField items.
            title.text = item.title
            // REMOTE_HELP also matches the ADB branch below, so its highlight color is replaced by
            // enabled_color or disabled_color whenever its observer runs.
            if (item == MenuField.REMOTE_HELP || item == MenuField.APP_INSTALL) {
                viewHolder.view.setBackgroundColor(highligh_color)
            }

            // Items that need ADB follow the ADB service state
            if (item in arrayOf(MenuField.KODI_RESTRORE2, MenuField.ADB_REBOOT, MenuField.REMOTE_HELP)) {
                // An observer is added on each bind and removed on unbind. It toggles the
                // subtitle, enabled state and color whenever adbCapable changes.
                val observer: (Boolean) -> Unit = { canAdb ->
                    if (canAdb) {
                        subtitle.text = item.text
                        viewHolder.view.setEnabled(true)
                        viewHolder.view.setBackgroundColor(enabled_color)
                    } else {
                        subtitle.text = item.disabledText
                        viewHolder.view.setEnabled(false)
                        viewHolder.view.setBackgroundColor(disabled_color)
                    }
                }
                // Keyed by the view holder so onUnbindViewHolder can remove exactly this lambda.
                // Otherwise a recycled holder would keep a closure that writes the old item's text
                // and color into the tile.
                adbObservers[viewHolder] = observer
                adbCapable.addObserver(observer)
            } else if (item == MenuField.UPDATE) {
                // The UPDATE tile starts disabled and is enabled only if the fetched build is
                // newer than the current one.
                subtitle.text = item.disabledText
                viewHolder.view.setEnabled(false)
                viewHolder.view.setBackgroundColor(disabled_color)
                bg.launch {
                    val update = UpdateParser.fetchUpdate("https://tvtools.example/androidtv/apk/update.json")

                    // If the fetched build is not newer, the tile keeps its disabled look and
                    // disabledText.
                    if (!update.isNewerThanCurrentBuild())
                        return@launch

                    ui.launch {
                        // The tile may show another item by now.
                        if (title.text != item.title) return@launch
                        // Reached only when the title still matches item, so the enabled look goes
                        // onto the tile this fetch was started for.
                        subtitle.text = item.text
                        viewHolder.view.setEnabled(true)
                        viewHolder.view.setBackgroundColor(enabled_color)
                    }
                }
            } else {
                subtitle.text = item.text
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            // Removes an observer only if this holder had one. It then resets the enabled state
            // and background, so a recycled tile does not carry a disabled or highlight look into
            // its next item.
            adbObservers.remove(viewHolder)?.let { adbCapable.removeObserver(it) }
            viewHolder.view.setEnabled(true)
            viewHolder.view.setBackgroundColor(enabled_color)
        }
    }
}
