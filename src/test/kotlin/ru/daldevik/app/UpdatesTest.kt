/*
 * Exercises the in-app update flow against a local UpdateServer. start() points the app at the
 * server through the diskview.update system property, sets the installed signer, denies install
 * permission and launches the activity, which asks the server at start. The tests then accept the
 * offer, finish the DownloadManager request by hand and inspect the installer intent. Others check
 * that an APK for another package is refused, that the about screen checks on request, and that
 * automatic checks pause for thirty seconds. close() stops the server and clears the property so
 * the next test starts fresh.
 */
package ru.daldevik.app

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import updates.UpdateServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdatesTest {
    @get:Rule val rule = Host.composeRule()
    /**
     * Nullable so that close() still works when a test fails before start() runs.
     */
    private var server: UpdateServer? = null
    @After fun close() { Host.closeAll(); server?.stop(); System.clearProperty("diskview.update") }

    /** The build's own resource package (package ru.daldevik.app) stands for the new version's APK. */
    private val apk = File("target/android/resources.ap_")
    private lateinit var activity: MainActivity

    /**
     * Waits up to 15 000 ms for any node with this text; unlike onNodeWithText, it accepts several
     * matches.
     */
    private fun has(text: String) = Host.waitFor(rule, 15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { has(text); rule.onNodeWithText(text).performClick() }
    /**
     * Only the latest toast is compared, so an earlier toast with the same text stops counting
     * once another one appears.
     */
    private fun toast(text: String) = Host.waitFor(rule, 15_000) { ShadowToast.getTextOfLatestToast() == text }

    /** The update server at this machine, offering [version]; the app asks it through its setting. */
    private fun start(version: Int, status: Int = 200) {
        Host.storage()
        // Port 0 lets the server choose a free port. The version number goes with the name
        // 1.0.version, so 24 gives the "1.0.24" shown in the offer.
        server = UpdateServer(0, apk, version, "1.0.$version").start().also { it.status = status }
        // Set before Host.launch so that the check at start already reaches this server.
        System.setProperty("diskview.update", server!!.latestUrl())
        // the installed app's signer, as the phone knows it
        shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName).signatures = arrayOf(Host.signer)
        // Install permission starts off so that acceptOffer goes through the system permission
        // screen.
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(false)
        // the phone has been on for a while (Robolectric's clock starts at boot)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        activity = Host.launch()
        // Returns once the server has been asked at least once, meaning the start-up check reached
        // it.
        Host.waitFor(rule) { server!!.asked > 0 }
        Host.settle(rule)
    }

    /** The phone's part: DownloadManager fetches the file and says it is done; the package manager reads the APK as [pkg]. */
    private fun finishDownload(pkg: String = Host.app.packageName): Pair<String, File> {
        val dm = shadowOf(Host.app.getSystemService(DownloadManager::class.java))
        // Picks the highest id from 0 to 10 that has a request, which is the latest download; last
        // throws if there is none.
        val id = (0L..10L).last { dm.getRequest(it) != null }
        // Returns the requested URL together with the file that Host.finishDownload produced for
        // that id, read as pkg.
        return shadowOf(dm.getRequest(id)).uri.toString() to Host.finishDownload(id, pkg)
    }

    private fun acceptOffer() {
        tap("Обновить")
        // no permission to install yet: the system's screen for it opens, the user allows and comes back
        toast("Разрешите установку из этого приложения и вернитесь назад")
        // The permission is granted before the settings screen is answered, so the returning app
        // goes on to download.
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Host.answerActivity(activity).action)
        toast("Загрузка обновления начата")
    }

    @Test
    fun aNewerVersionAtStartIsOfferedDownloadedAndHandedToTheInstaller() {
        start(24)
        has("Доступно обновление")
        has("Версия 1.0.24. Скачать и установить?")
        acceptOffer()
        val (url, file) = finishDownload()
        assertEquals(server!!.base() + "/diskview.apk", url)
        assertEquals(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diskview-update.apk"), file)
        // The downloaded file must match the served APK byte for byte.
        assertArrayEquals(apk.readBytes(), file.readBytes())
        val install = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives a FileProvider content URI, and reading it returns the same APK
        // bytes.
        assertEquals("content://ru.daldevik.app.fileprovider/download/diskview-update.apk", install.dataString)
        assertArrayEquals(apk.readBytes(), Host.app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun anApkOfAnotherPackageIsNotInstalledAndDeleted() {
        start(24)
        acceptOffer()
        val (_, file) = finishDownload(pkg = "com.example.other")
        toast("Не удалось скачать обновление")
        assertFalse(file.exists())
        // generateSequence drains started activities until null, and none of them may be an
        // ACTION_VIEW installer intent.
        assertTrue(generateSequence { shadowOf(Host.app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun aboutChecksOnRequestLaterClosesTheOfferAndTheLatestVersionIsSaidSo() {
        // a broken server at start: nothing shows
        start(24, status = 500)
        // Counted directly rather than waited for, because start() has already waited for the
        // check at start.
        assertEquals(0, rule.onAllNodes(hasText("Доступно обновление")).fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("Меню").performClick()
        tap("О защите")
        tap("Проверить обновления")
        // With status 500 a manual check reports that the latest version is installed.
        toast("Установлена последняя версия")
        server!!.status = 200
        tap("Проверить обновления")
        has("Версия 1.0.24. Скачать и установить?")
        // Later only closes the offer; the wait confirms that its title disappears.
        tap("Позже")
        Host.waitFor(rule) { rule.onAllNodes(hasText("Доступно обновление")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun noNewerVersionOffersNothingAndTheAutomaticCheckWaitsThirtySeconds() {
        start(23)
        // The request count after the start-up check, used as the baseline.
        val asked = server!!.asked
        assertEquals(0, rule.onAllNodes(hasText("Доступно обновление")).fetchSemanticsNodes().size)
        ShadowToast.reset()
        // A second check right away does not reach the server, so the count stays the same.
        activity.updates.checkAndOffer()
        Host.settle(rule)
        assertEquals(asked, server!!.asked)
        // After 31 seconds, past the thirty-second pause, the next check reaches the server
        // exactly once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        activity.updates.checkAndOffer()
        Host.waitFor(rule) { server!!.asked == asked + 1 }
        Host.settle(rule)
        // the automatic check stays silent when there is nothing new
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
