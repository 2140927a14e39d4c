package net.ralnevo.installtv

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import java.io.File
import net.ralnevo.installtv.ui.MainActivity
import net.ralnevo.installtv.ui.MainFragment
import net.ralnevo.installtv.ui.MenuField
import net.ralnevo.installtv.ui.MenuField.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opens the main menu as the launcher does; large enough a screen to show every tile. */
fun mainMenu(): Activity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { activity.views().any { it.id == R.id.text1 } }
    return activity
}

fun Activity.tile(field: MenuField): View =
    views().first { it.id == R.id.text1 && (it as TextView).text == field.title }.parent as View

fun Activity.subtitle(field: MenuField) = (tile(field).findViewById<TextView>(R.id.text2)).text.toString()

fun Activity.click(field: MenuField) {
    tile(field).performClick()
    settle(0)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w4000dp-h2000dp-mdpi")
class MainMenuTest : AppTest() {
    @After
    fun stopDevice() {
        device("stop adbd")
    }

    @Test
    fun mainMenuShowsRowsAndGreysAdbTilesWhileAdbdIsStopped() {
        device("stop adbd")
        val activity = mainMenu()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
        assertEquals("PF Tools 2.0.2", fragment.title)
        val rows = (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }
        assertEquals(listOf("ADB", "Instalace", "Nástroje"), rows.map { it.headerItem.name })
        assertEquals(
            listOf(listOf(ADB), listOf(KODI_RESTRORE2, KODI_MARKET, SLEDOVACI_MARKET, APP_INSTALL),
                listOf(REMOTE_HELP, ADB_REBOOT, SETTINGS, DISABLE_YOUTUBE, UNINSTALL, UPDATE)),
            rows.map { row -> (0 until row.adapter.size()).map { row.adapter.get(it) } })

        for (field in listOf(ADB, KODI_MARKET, SLEDOVACI_MARKET, APP_INSTALL, SETTINGS, DISABLE_YOUTUBE, UNINSTALL)) {
            assertEquals(field.text, activity.subtitle(field))
        }
        for (field in listOf(KODI_RESTRORE2, ADB_REBOOT, REMOTE_HELP, UPDATE)) {
            assertEquals(field.disabledText, activity.subtitle(field))
            assertFalse(activity.tile(field).isEnabled)
        }

        activity.findViewById<View>(androidx.leanback.R.id.title_orb).performClick()
        assertEquals("Co bys hledal? Je tu 13 věcí!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adbTilesAreEnabledWhileAdbdRuns() {
        device("start adbd")
        val activity = mainMenu()
        for (field in listOf(KODI_RESTRORE2, ADB_REBOOT, REMOTE_HELP)) {
            assertEquals(field.text, activity.subtitle(field))
            assertTrue(activity.tile(field).isEnabled)
        }
    }

    @Test
    fun recycledAdbTileNoLongerFollowsAdb() {
        device("stop adbd")
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = menu.get().fragmentManager.findFragmentById(android.R.id.content) as MainFragment
        val presenter = (fragment.adapter.get(2) as ListRow).adapter.getPresenter(REMOTE_HELP)
        val holder = presenter.onCreateViewHolder(FrameLayout(menu.get()))
        presenter.onBindViewHolder(holder, REMOTE_HELP)
        presenter.onUnbindViewHolder(holder)
        presenter.onBindViewHolder(holder, SETTINGS)
        device("start adbd")
        menu.pause().resume()
        assertEquals(SETTINGS.text, holder.view.findViewById<TextView>(R.id.text2).text.toString())
    }

    @Test
    fun marketTilesOpenTheMarketOrSayItIsMissing() {
        val menu = mainMenu()
        menu.click(KODI_MARKET)
        shadowOf(menu).nextStartedActivity.let {
            assertEquals("market://details?id=org.xbmc.kodi" to Intent.FLAG_ACTIVITY_NEW_TASK, it.dataString to it.flags)
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        menu.click(SLEDOVACI_MARKET)
        assertEquals("Není nainstalován market", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun systemTilesOpenTheirScreens() {
        val menu = mainMenu()
        menu.click(SETTINGS)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(menu).nextStartedActivity.action)
        menu.click(DISABLE_YOUTUBE)
        shadowOf(menu).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.google.android.youtube.tv", it.action to it.dataString)
        }
        menu.click(UNINSTALL)
        shadowOf(menu).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DELETE to "package:net.ralnevo.installtv", it.action to it.dataString)
        }
    }

    @Test
    fun streamCinemaCleanupEmptiesKodiThumbnails() {
        val thumbnails = File("/sdcard/Android/data/org.xbmc.kodi/files/.kodi/userdata/Thumbnails")
        onSdcard {
            File(thumbnails, "a/b.jpg").apply { parentFile!!.mkdirs() }.writeText("x")
            val menu = mainMenu()
            val fragment = menu.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
            fragment.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(View(menu)),
                VYHUDROVAT_STREAM_CINEMA, RowPresenter.ViewHolder(View(menu)), Row())
            assertTrue(ShadowToast.showedToast("Promazávám cache..."))
            assertEquals("Mazání dokončeno...", ShadowToast.getTextOfLatestToast())
            assertEquals(0, thumbnails.list()!!.size)
        }
    }
}
