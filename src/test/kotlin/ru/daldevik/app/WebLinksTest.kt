/*
 * Tests publishing photos as web links against a local LinksServer. start() seeds storage, points
 * the app's webshare base at the server and launches. Helpers select tiles in the photo grid, step
 * through the e-mail sign-in sheet, and read results from ShareBus and from the server's public
 * HTTP pages. The tests cover chunked upload with copying and sharing, taking over another
 * install's links, and signing out. They also cover the My links list (copy, revoke, opening an
 * expired link, republishing without deleted files), a wrong code, resumed uploads, same-named
 * shrunk photos, and a revoke the server never confirms. inGrid records whether the grid is open,
 * and back() clears it.
 */
package ru.daldevik.app

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import links.LinksServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.daldevik.app.net.NeedLogin
import ru.daldevik.app.net.ShareApi
import ru.daldevik.app.net.ShareItem
import ru.daldevik.app.share.ShareBus

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebLinksTest {
    @get:Rule val rule = Host.composeRule()
    /**
     * Holds the link server's stored files for the length of one test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: LinksServer
    @After fun close() { Host.closeAll(); server.stop() }

    private lateinit var root: File
    private lateinit var activity: MainActivity
    /**
     * Every test signs in with this one address; the server hands out its codes through codeFor.
     */
    private val email = "me@mail.example"
    private fun has(text: String, substring: Boolean = false) =
        Host.waitFor(rule, 30_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String, substring: Boolean = false) { has(text, substring); rule.onNodeWithText(text, substring = substring).performClick() }
    /**
     * Matches a tile by content description or text in the unmerged tree, waits until one exists
     * and returns the first. With two tiles of the same name this is always the first one.
     */
    private fun tile(name: String) = (hasContentDescription(name) or hasText(name)).let { m ->
        Host.waitFor(rule) { rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m, useUnmergedTree = true)[0]
    }
    /**
     * An editable node is told apart from a plain label by its SetText action together with the
     * label text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun prefs() = Prefs(Host.app)
    /**
     * Returns the status and the body. For 400 and above the body is empty rather than read from
     * the error stream, so checks for 410 use only the status.
     */
    private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).let { it.responseCode to (if (it.responseCode < 400) it.inputStream.readBytes().decodeToString() else "") }

    private fun start(extra: (File) -> Unit = {}) {
        root = Host.storage()
        server = LinksServer(0, tmp.newFolder("links")).start()
        Host.sample(root)
        // Runs after the sample files are written and before launch, so its files and prefs are in
        // place for the first scan.
        extra(root)
        // the app's own setting points the links service at this machine
        prefs().webshareBase = server.base()
        prefs().thumbSize = 96
        activity = Host.launch()
        Host.waitScan(rule)
    }

    /** The e-mail sign-in sheet, from its first step to its last. */
    private fun signIn(adopt: String? = null) {
        has("Ссылки принадлежат вам, а не приложению")
        // Replacement rather than input, so an address that is already filled in gets overwritten.
        field("Почта").performTextReplacement(email)
        tap("Получить код")
        has("Код отправлен на $email.")
        field("Код").performTextInput(server.codeFor(email))
        // Several nodes carry this text; the last one is clicked.
        rule.onAllNodesWithText("Войти").onLast().performClick()
        // When adopt is given, the transfer question must name that install before Перенести is
        // tapped.
        if (adopt != null) { has("Перенести ссылки с прежней установки?"); has(adopt); tap("Перенести") }
    }

    private fun menu(item: String) { rule.onNodeWithContentDescription("Меню").performClick(); tap(item) }

    /** Publishes the photos from the grid and closes the done dialog; gives the link. */
    private fun publish(vararg names: String, signIn: Boolean = false, originals: Boolean = false): String {
        shareFromTheGrid(*names)
        if (originals) tap("Отправить оригиналы")
        tap("Поделиться")
        if (signIn) signIn()
        waitDone()
        has("Ссылка готова")
        // The URL is taken from ShareBus before the done dialog is closed.
        return ShareBus.state.value.url.also { tap("Закрыть") }
    }

    private var inGrid = false
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); Host.settle(rule); inGrid = false }

    private fun shareFromTheGrid(vararg names: String) {
        // Opens the photo category by its label prefix, whatever its count, but only when the grid
        // is not already open.
        if (!inGrid) tap("Фото  (", substring = true)
        inGrid = true
        // A long click starts selection with the first name, and plain clicks add the rest.
        tile(names.first()).performTouchInput { longClick() }
        names.drop(1).forEach { tile(it).performClick() }
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Отправить через браузер")
    }

    /**
     * Stops at either done or failed, so a failed upload shows up in the next assertion instead of
     * as a timeout.
     */
    private fun waitDone() = Host.waitFor(rule, 20_000) { ShareBus.state.value.phase.let { it == "done" || it == "failed" } }

    @Test
    fun publishingSignsInUploadsInChunksAndGivesALinkToCopyAndShare() {
        start { Host.bigJpeg(File(it, "DCIM/Camera/IMG_20240101_090000.jpg")) }
        val big = File(root, "DCIM/Camera/IMG_20240101_090000.jpg")
        // The file must be larger than one chunk so that the upload is split.
        assertTrue(big.length() > ShareApi.CHUNK)
        shareFromTheGrid("IMG_20240101_090000.jpg", "IMG_20240315_101500.jpg")
        has("Ссылка на 2 файла")
        tap("Отправить оригиналы")
        has("В оригиналах остаются данные съёмки", substring = true)
        tap("Поделиться")
        signIn()
        waitDone()
        has("Ссылка готова")
        val url = ShareBus.state.value.url
        assertTrue(url, url.startsWith(server.base() + "/a/"))
        // signed in: the install, its key and the address are kept
        assertEquals(email, prefs().webshareEmail)
        assertTrue(prefs().webshareInstall.isNotBlank() && prefs().webshareToken.isNotBlank())
        tap("Копировать")
        assertEquals(url, Host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // the public page lists both files, and the big one came whole
        val (status, page) = get(url)
        assertEquals(200, status)
        assertTrue(page, page.contains("IMG_20240101_090000.jpg") && page.contains("IMG_20240315_101500.jpg"))
        // Takes the big file's href from the page and makes it absolute with the server base.
        val fileUrl = server.base() + Regex("href=\"([^\"]+)\">IMG_20240101_090000.jpg").find(page)!!.groupValues[1]
        assertTrue(java.util.Arrays.equals(big.readBytes(), URL(fileUrl).readBytes()))
        tap("Готово")
        // Готово opens a chooser whose inner intent carries the link as EXTRA_TEXT.
        val chooser = shadowOf(Host.app).nextStartedActivity
        assertEquals(url, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun signingInFromMyLinksTakesOverTheOtherPhonesLinksAndSigningOutEndsPublishing() {
        start()
        // another phone signed in with the same address and published a link
        val other = ShareApi(server.base()).apply { register(); login(email, "Старый телефон"); verify(email, server.codeFor(email)) }
        // An album with no files, then completed, gives the other install one finished link.
        val code = other.createAlbum(emptyList(), "С прежнего телефона").optString("code")
        other.complete(code)
        menu("Мои ссылки")
        rule.onNodeWithText("Войти").performClick()
        signIn(adopt = "Старый телефон — ссылок: 1")
        has("Вошли: $email")
        // After the transfer the album belongs to this app's install, and the other install has
        // none.
        assertEquals(listOf(code), server.albumsOf(prefs().webshareInstall))
        assertEquals(emptyList<String>(), server.albumsOf(other.installId))

        tap("Выйти")
        has("Выйти из аккаунта?")
        rule.onAllNodesWithText("Выйти").onLast().performClick()
        has("Вы вышли из «$email»", substring = true)
        assertEquals("", prefs().webshareEmail)
        // the screen follows: signed out, and it offers to sign in again
        has("Вход по почте не выполнен")
        has("Войти")
        val mine = ShareApi(server.base(), prefs().webshareInstall, prefs().webshareToken)
        // The saved credentials stop working after sign-out: creating an album throws NeedLogin.
        assertThrows(NeedLogin::class.java) { mine.createAlbum(emptyList()) }
    }

    @Test
    fun myLinksCopiesRevokesOpensAnExpiredLinkAndPublishesItAgainWithoutTheLostFiles() {
        start()
        // published eight days ago by the server's clock: its week has passed
        server.clockOffsetSeconds = -8 * 86400L
        val old = publish("IMG_20240317_120000.jpg", "IMG_20240317_121500.jpg", signIn = true)
        // Reset so that the second link is fresh.
        server.clockOffsetSeconds = 0
        val live = publish("IMG_20240315_101500.jpg")
        back()
        menu("Мои ссылки")
        has(live)
        has("2 файла", substring = true)
        tap("Копировать")
        has("Ссылка скопирована.")
        assertEquals(live, Host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        tap("Отозвать")
        has("Отозвать ссылку?")
        rule.onAllNodesWithText("Отозвать").onLast().performClick()
        has("Ссылка отозвана, файлы удалены с сервера.")
        // A revoked link answers 410.
        assertEquals(410, get(live).first)
        Host.waitFor(rule) { rule.onAllNodes(hasText(live)).fetchSemanticsNodes().isEmpty() }

        tap("Открыть")
        // Only the expired link is left; Открыть views its URL, which also answers 410.
        assertEquals(old, shadowOf(Host.app).nextStartedActivity.dataString)
        assertEquals(410, get(old).first)

        // Deleting one of the two files before republishing makes the notice count one missing
        // file.
        File(root, "DCIM/Camera/IMG_20240317_121500.jpg").delete()
        tap("Опубликовать снова")
        has("Выложить набор снова?")
        tap("Опубликовать")
        has("Публикуем заново; пропало с диска: 1")
        waitDone()
        val again = ShareBus.state.value.url
        // Republishing makes a new link, and its page lists only the file that remains.
        assertNotEquals(old, again)
        val (status, page) = get(again)
        assertEquals(200, status)
        assertTrue(page, page.contains("IMG_20240317_120000.jpg") && !page.contains("IMG_20240317_121500.jpg"))
    }

    @Test
    fun aSavedAddressTheServerDoesNotKnowAsksToSignInAndAWrongCodeIsRefused() {
        start()
        // Saved before sharing, so the app reaches the server with an address it never signed in
        // with.
        prefs().webshareEmail = email
        shareFromTheGrid("IMG_20240315_101500.jpg")
        tap("Поделиться")
        // the server answers need_login: the sign-in sheet opens with the address filled in
        has("Ссылки принадлежат вам, а не приложению")
        tap("Получить код")
        has("Код отправлен на $email.")
        val right = server.codeFor(email)
        // Chooses a code that must differ from the right one: 000000, or 111111 when 000000 is the
        // right code.
        field("Код").performTextInput(if (right == "000000") "111111" else "000000")
        tap("Войти")
        has("Неверный код.")
        field("Код").performTextReplacement(right)
        tap("Войти")
        // After sign-in the share is started again by hand.
        tap("Поделиться")
        waitDone()
        has("Ссылка готова")
    }

    @Test
    fun aCutTransferResumesWhereTheServerStoppedAndAFileItHasIsNotSentAgain() {
        start { Host.bigJpeg(File(it, "DCIM/Camera/IMG_20240101_090000.jpg")) }
        val big = File(root, "DCIM/Camera/IMG_20240101_090000.jpg")
        // The server breaks off the next upload after 1 000 000 bytes.
        server.cutNextPutAfter = 1_000_000
        // and the network stays down a while: asking how much arrived fails too, and the chunk is tried again
        server.downAfterCut = 3
        val url = publish("IMG_20240101_090000.jpg", signIn = true, originals = true)
        val (_, page) = get(url)
        val fileUrl = server.base() + Regex("href=\"([^\"]+)\">").find(page)!!.groupValues[1]
        // The file still arrives whole, so the upload continued from where the server stopped.
        assertTrue(java.util.Arrays.equals(big.readBytes(), URL(fileUrl).readBytes()))

        // the same file in a new link: the server asks for nothing
        shareFromTheGrid("IMG_20240101_090000.jpg")
        tap("Отправить оригиналы")
        tap("Поделиться")
        waitDone()
        has("Ссылка готова")
        // A total of zero bytes means the server already had the file and nothing was sent.
        assertEquals(0L, ShareBus.state.value.total)
        assertEquals(200, get(ShareBus.state.value.url).first)
    }

    @Test
    fun shrunkPhotosOfOneNameFromTwoFoldersEachSendTheirOwnPicture() {
        start {
            Host.bigJpeg(File(it, "DCIM/Camera/IMG_20240101_090000.jpg"), 1500, 1000)
            Host.bigJpeg(File(it, "Download/IMG_20240101_090000.jpg"), 1000, 1500)
            // The threshold of 1 MB applies to both big photos, and originals are not chosen for
            // this share.
            prefs().shareAskMb = 1
        }
        tap("Фото  (9)")
        rule.onAllNodes(hasContentDescription("IMG_20240101_090000.jpg"), useUnmergedTree = true).let {
            it[0].performTouchInput { longClick() }
            it[1].performClick()
        }
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Отправить через браузер")
        tap("Поделиться")
        signIn()
        waitDone()
        has("Ссылка готова")
        val (_, page) = get(ShareBus.state.value.url)
        val sizes = Regex("href=\"([^\"]+)\">IMG_20240101_090000.jpg").findAll(page).map { link ->
            val bytes = URL(server.base() + link.groupValues[1]).readBytes()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }
        }.toSet()
        // The two sizes are swapped, so finding both shows that each link served its own picture
        // and neither replaced the other.
        assertEquals(setOf(1500 to 1000, 1000 to 1500), sizes)
    }

    @Test
    fun aRevokeTheServerDoesNotConfirmStillForgetsTheLink() {
        start()
        publish("IMG_20240315_101500.jpg", signIn = true)
        back()
        menu("Мои ссылки")
        // With the server stopped the revoke request fails, yet the link still leaves the list.
        server.stop()
        tap("Отозвать")
        rule.onAllNodesWithText("Отозвать").onLast().performClick()
        has("Отключено, но на сервере не подтверждено — проверьте интернет")
        has("Ссылок пока нет")
    }
}
