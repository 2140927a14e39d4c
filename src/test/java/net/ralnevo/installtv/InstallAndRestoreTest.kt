package net.ralnevo.installtv

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.ralnevo.installtv.data.ADBServerParser
import net.ralnevo.installtv.data.Item
import net.ralnevo.installtv.data.ItemParser
import net.ralnevo.installtv.data.UpdateParser
import net.ralnevo.installtv.ui.InstallAPKActivity
import net.ralnevo.installtv.ui.MenuField
import net.ralnevo.installtv.ui.RestoreKodiActivity
import net.ralnevo.installtv.ui.RestoreKodiActivity2
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

fun bytes(data: ByteArray) = MockResponse().setBody(Buffer().write(data))

/** Waits until the wizard shows the step of the given class. */
inline fun <reified T : GuidedStepSupportFragment> FragmentActivity.step(): T {
    var step: T? = null
    waitUntil { (GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(supportFragmentManager) as? T)?.also { step = it } != null }
    return step!!
}

/** Waits for the wizard step of the given class and clicks its action with that id. */
inline fun <reified T : GuidedStepSupportFragment> FragmentActivity.pick(id: Long) =
    step<T>().let { step -> step.onGuidedActionClicked(step.actions.first { it.id == id }) }

/** Clicks a tile that passes the install-permission gate and starts the activity it opened. */
inline fun <reified T : Activity> openThroughGate(field: MenuField): T {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
    val menu = mainMenu()
    menu.click(field)
    var intent: Intent? = null
    waitUntil { shadowOf(menu).nextStartedActivity?.also { intent = it } != null }
    assertEquals(T::class.java.name, intent!!.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

fun assertInstalled(activity: Activity, name: String, data: ByteArray) {
    waitUntil { ShadowToast.getTextOfLatestToast() == "Úspěšně dokončeno" }
    val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
    assertArrayEquals(data, file.readBytes())
    val install = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("application/vnd.android.package-archive", install.type)
    assertEquals("content://net.ralnevo.installtv.fileprovider/downloads/$name", install.data.toString())
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w4000dp-h2000dp-mdpi")
class InstallAndRestoreTest : AppTest() {
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @After
    fun stopDevice() {
        device("stop adbd", "rm -f /data/restore.ab")
    }

    @Test
    fun apkInstallDownloadsThePickedApkAndHandsItToTheInstaller() {
        val list = """[{"name":"Jedna","simple":"one.apk","url":"https://apps.installtv.example/one.apk","desc":"1"},
            {"name":"Dvě","simple":"two.apk","url":"https://apps.installtv.example/two.apk","desc":"2"}]"""
        HttpsHosts(mapOf("/androidtv/apk/list.json" to json(list), "/two.apk" to bytes(apk))).use {
            val activity = openThroughGate<InstallAPKActivity>(MenuField.APP_INSTALL)
            activity.pick<InstallAPKActivity.FirstStepFragment>(1)
            assertInstalled(activity, "two.apk", apk)
        }
    }

    @Test
    fun apkInstallStopsAtAFailedDownload() {
        val list = """[{"name":"Jedna","simple":"one.apk","url":"https://apps.installtv.example/gone.apk","desc":"1"}]"""
        HttpsHosts(mapOf("/androidtv/apk/list.json" to json(list))).use {
            val activity = openThroughGate<InstallAPKActivity>(MenuField.APP_INSTALL)
            activity.pick<InstallAPKActivity.FirstStepFragment>(0)
            waitUntil { activity.isFinishing }
            settle(500)
            assertEquals("Chyba při stahování", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun installTileWithoutPermissionOpensTheUnknownSourcesScreen() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val menu = mainMenu()
        menu.click(MenuField.APP_INSTALL)
        assertEquals("Nejdřív povol instalaci aplikací", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(menu).nextStartedActivity.action)
    }

    @Test
    fun updateTileInstallsANewerVersion() {
        val update = """{"url":"https://apps.installtv.example/update.apk","version":"2.0.3"}"""
        HttpsHosts(mapOf("/androidtv/apk/update.json" to json(update), "/update.apk" to bytes(apk))).use {
            val menu = mainMenu()
            waitUntil { menu.tile(MenuField.UPDATE).isEnabled }
            assertEquals(MenuField.UPDATE.text, menu.subtitle(MenuField.UPDATE))
            val activity = openThroughGate<InstallAPKActivity>(MenuField.UPDATE)
            assertEquals("https://apps.installtv.example/update.apk", activity.intent.getStringExtra("EXTRA_SHORTWIRE_URL"))
            assertInstalled(activity, "shortwire.apk", apk)
        }
    }

    @Test
    fun updateTileStaysGreyForTheSameVersion() {
        HttpsHosts(mapOf("/androidtv/apk/update.json" to json("""{"url":"https://x.example/a.apk","version":"2.0.2"}"""))).use {
            val menu = mainMenu()
            waitUntil { it.server.requestCount > 0 }
            settle(300)
            assertFalse(menu.tile(MenuField.UPDATE).isEnabled)
            assertEquals(MenuField.UPDATE.disabledText, menu.subtitle(MenuField.UPDATE))
        }
    }

    /** Opens the Kodi restore over ADB and picks the backup, which the hosts serve as backup. */
    private fun <T> pickBackupOverAdb(backup: MockResponse, then: (RestoreKodiActivity2) -> T): T {
        val list = """[{"name":"Záloha","simple":"kodi","url":"","abUrl":"https://backups.example/kodi.ab","desc":"d"}]"""
        HttpsHosts(mapOf("/androidtv/kodi/list.json" to json(list), "/kodi.ab" to backup)).use {
            val activity = openThroughGate<RestoreKodiActivity2>(MenuField.KODI_RESTRORE2)
            activity.pick<RestoreKodiActivity2.HalfStepFragment>(1)
            activity.pick<RestoreKodiActivity2.FirstStepFragment>(0)
            return then(activity)
        }
    }

    private fun restoreOverAdb(): Pair<RestoreKodiActivity2, String> =
        pickBackupOverAdb(bytes(apk)) { activity ->
            activity.pick<RestoreKodiActivity2.ThirdStepFragment>(0)
            assertEquals("restore", runStartedCommandService().getStringExtra("ACTION"))
            val step = activity.step<RestoreKodiActivity2.ForthStepFragment>()
            var message = ""
            waitUntil { step.actions[0].title.toString().let { it.startsWith("Obnovení") || it.startsWith("Chyba") }
                .also { if (it) message = step.actions[0].title.toString() } }
            waitUntil { activity.isFinishing }
            assertFalse(File(activity.filesDir, "kodi.ab").exists())
            activity to message
        }

    @Test
    fun kodiRestoreOverAdbStreamsTheBackupToAdbd() {
        device("start adbd")
        assertEquals("Obnovení se zdařilo", restoreOverAdb().second)
        assertArrayEquals(apk, File("/data/restore.ab").readBytes())
    }

    @Test
    fun kodiRestoreOverAdbReportsAnUnreachableAdbd() {
        assertEquals("Chyba: Connection refused", restoreOverAdb().second)
    }

    @Test
    fun kodiRestoreOverAdbLeftDuringTheDownloadCanBePickedAgain() {
        pickBackupOverAdb(bytes(apk).throttleBody(50_000, 300, TimeUnit.MILLISECONDS)) { activity ->
            val download = activity.step<RestoreKodiActivity2.SecondStepFragment>()
            waitUntil { download.actions[0].title.startsWith("Staženo") }
            activity.onBackPressed()
            waitUntil { File(activity.filesDir, "kodi.ab").length() == apk.size.toLong() }
            settle(300)
            activity.pick<RestoreKodiActivity2.FirstStepFragment>(0)
            activity.step<RestoreKodiActivity2.ThirdStepFragment>()
        }
    }

    private val kodi = File("/sdcard/Android/data/org.xbmc.kodi")

    /** Restores Kodi from the zip that the hosts serve, over Kodi's old data, until the given toast. */
    private fun restoreFromZip(zip: ByteArray, toast: String) {
        File(kodi, "old.txt").apply { parentFile!!.mkdirs() }.writeText("old")
        val list = """[{"name":"Záloha","simple":"kodi","url":"https://kodi.provider.example/kodi.zip","desc":"d"}]"""
        HttpsHosts(mapOf("/androidtv/kodi/list.json" to json(list), "/kodi.zip" to bytes(zip))).use {
            val activity = Robolectric.buildActivity(RestoreKodiActivity::class.java).setup().get()
            activity.pick<RestoreKodiActivity.HalfStepFragment>(1)
            activity.pick<RestoreKodiActivity.FirstStepFragment>(0)
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
    }

    @Test
    fun kodiRestoreFromZipReplacesKodiDataAndSkipsEscapingEntries() {
        onSdcard {
            val zip = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { z ->
                    for (name in listOf("org.xbmc.kodi/files/.kodi/userdata/guisettings.xml", "../escaped.txt")) {
                        z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray()); z.closeEntry()
                    }
                }
            }.toByteArray()
            restoreFromZip(zip, "Úspěšně dokončeno")
            assertFalse(File(kodi, "old.txt").exists())
            assertEquals("org.xbmc.kodi/files/.kodi/userdata/guisettings.xml",
                File(kodi, "files/.kodi/userdata/guisettings.xml").readText())
            assertFalse(File("/sdcard/Android/escaped.txt").exists())
            assertFalse(File("/sdcard/kodi.zip").exists())
        }
    }

    @Test
    fun kodiRestoreFromABrokenZipKeepsKodiData() {
        onSdcard {
            restoreFromZip("no zip".toByteArray(), "Chyba při stahování")
            assertEquals("old", File(kodi, "old.txt").readText())
        }
    }

    @Test
    fun parsersFallBackOnBrokenBodiesAndFailedRequests() {
        val url = "https://tvtools.example/broken.json"
        fun assertFallbacks() {
            assertEquals(emptyList<Item>(), ItemParser.fetchItems(url))
            UpdateParser.fetchUpdate(url).let { assertEquals("" to "", it.url to it.version) }
            ADBServerParser.fetchADBServer(url).let { assertEquals("" to 0, it.address to it.port) }
        }
        HttpsHosts(mapOf("/broken.json" to json("{[nope"))).use { assertFallbacks() }
        assertFallbacks()
    }
}
