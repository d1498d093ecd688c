/*
 * Robolectric UI tests for albums, favourite stars and junk marks on the sample photos. start()
 * prepares storage with small thumbnails, launches and waits for the first scan; photos() opens
 * the Фото section; select() enters selection mode with a long press and adds further tiles by
 * plain clicks. Albums are also written to .diskview/favorites.json in the root. favorites()
 * parses that file so tests can check it, and one test clears the app data to see albums and marks
 * come back from it into an empty index.
 */
package ru.daldevik.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumsAndMarksTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    /**
     * Both are set by start(); a helper that reads them before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: File
    private lateinit var activity: MainActivity
    private fun has(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).assertExists() }
    private fun hasNot(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }
    /**
     * Tiles are found by their file name as content description, in the unmerged tree because the
     * grid merges tile semantics.
     */
    private fun tile(name: String) = rule.onNode(hasContentDescription(name), useUnmergedTree = true)
    /**
     * The first name's long press starts selection and each further name is toggled by a click; an
     * empty call throws NoSuchElementException from first().
     */
    private fun select(vararg names: String) {
        tile(names.first()).performTouchInput { longClick() }
        names.drop(1).forEach { tile(it).performClick() }
    }
    /**
     * Presses back through the activity's dispatcher, as the system back button would, then lets
     * the screen settle.
     */
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); Host.settle(rule) }
    /**
     * Matches the editable node that carries the label text, such as the «Новый альбом» field.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Reads and parses the file on each call, so it sees every write made since the last call; it
     * throws if the file or its JSON is missing.
     */
    private fun favorites() = JSONObject(File(root, ".diskview/favorites.json").readText())

    private fun start() {
        root = Host.storage()
        Host.sample(root)
        Prefs(Host.app).thumbSize = 96  // small tiles: the whole section on one screen
        activity = Host.launch()
        Host.waitScan(rule)
    }

    private fun photos() { tap("Фото  (7)"); Host.settle(rule) }

    @Test
    fun theAlbumDialogCreatesAddsRemovesRenamesAndDeletes() {
        start()
        photos()
        select("IMG_20240315_101500.jpg", "IMG_20240315_103000.jpg")
        rule.onNodeWithContentDescription("В альбом").performClick()
        has("Альбомов пока нет.")
        // a blank name makes nothing
        tap("Создать и добавить")
        Host.settle(rule)
        back()
        // With no album made, no «Избранное» section is shown at all; the substring match ignores
        // the count.
        rule.onNodeWithText("Избранное", substring = true).assertDoesNotExist()
        photos()
        select("IMG_20240315_101500.jpg", "IMG_20240315_103000.jpg")
        rule.onNodeWithContentDescription("В альбом").performClick()
        field("Новый альбом").performTextInput("Море")
        tap("Создать и добавить")
        Host.settle(rule)
        // Both selected tiles now carry the «В избранном» star.
        rule.onAllNodesWithContentDescription("В избранном", useUnmergedTree = true).assertCountEquals(2)
        val json = favorites()
        // The file holds an "albums" array whose entries have a "name" and a "paths" array, here
        // one album with 2 paths.
        assertEquals("Море", json.getJSONArray("albums").getJSONObject(0).getString("name"))
        assertEquals(2, json.getJSONArray("albums").getJSONObject(0).getJSONArray("paths").length())
        assertTrue(File(root, ".diskview/.nomedia").exists())
        back()
        has("Избранное  (2)"); has("Море  (2)")

        // the viewer's menu: the album that holds the photo offers to take it out, the last used one is chosen
        photos()
        // A plain click on a tile outside selection mode opens the viewer, where the menu offers
        // «В альбом…».
        tile("IMG_20240317_120000.jpg").performClick()
        Host.settle(rule)
        Host.viewerMenu(rule)
        tap("В альбом…")
        field("Новый альбом").performTextInput("Горы")
        tap("Создать и добавить")
        Host.settle(rule)
        back()
        select("IMG_20240315_101500.jpg", "IMG_20240317_120000.jpg")
        rule.onNodeWithContentDescription("В альбом").performClick()
        Host.settle(rule)
        // neither album holds both, so neither offers «Убрать»; Горы, used last, is chosen
        hasNot("Убрать")
        has("Переименовать")
        // «Добавить» adds both selected photos to the chosen album, Горы, so it reaches 2.
        tap("Добавить")
        Host.settle(rule)
        back()
        has("Горы  (2)")
        photos()
        // IMG_20240315_101500.jpg is now in both Море and Горы, so the dialog shows one «Убрать»
        // per album, 2 in all; the first is clicked.
        tile("IMG_20240315_101500.jpg").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("В альбом").performClick()
        Host.settle(rule)
        rule.onAllNodes(hasText("Убрать")).assertCountEquals(2)
        rule.onAllNodes(hasText("Убрать"))[0].performClick()
        Host.settle(rule)
        tap("Переименовать")
        // The rename field's label quotes the album's current name.
        field("Новое имя для «Горы»").performTextReplacement("Горы и озёра")
        tap("Сохранить имя")
        Host.settle(rule)
        has("Горы и озёра")
        tap("Удалить альбом")
        Host.settle(rule)
        tap("Закрыть")
        back()
        // Избранное still counts 2 because Море keeps both of its photos.
        has("Избранное  (2)"); hasNot("Горы и озёра  (1)"); has("Море  (2)")
        // Re-reads the file for each index; the remaining album names must be exactly ["Море"].
        assertEquals(listOf("Море"), (0 until favorites().getJSONArray("albums").length()).map { favorites().getJSONArray("albums").getJSONObject(it).getString("name") })
    }

    @Test
    fun albumsAndJunkMarksComeBackFromFavoritesJsonIntoAnEmptyIndexOnly() {
        start()
        photos()
        select("IMG_20240315_101500.jpg", "IMG_20240315_103000.jpg")
        rule.onNodeWithContentDescription("В альбом").performClick()
        field("Новый альбом").performTextInput("Море")
        tap("Создать и добавить")
        Host.settle(rule)
        select("IMG_20240317_120000.jpg")
        rule.onNodeWithContentDescription("Ещё").performClick()
        // The button's number is the count of selected files.
        tap("В мусор (1)")
        Host.settle(rule)
        back()
        // The junk-marked photo leaves Фото (7 to 6) and shows under Мусор.
        has("Фото  (6)"); has("Мусор  (1)")

        // the app's data is cleared; the root keeps favorites.json
        Host.closeAll()
        // favorites.json lies in the storage root, so clearing the app's data leaves it in place
        // for the next launch.
        Host.clearAppData()
        Host.scanAfter(rule) { activity = Host.launch() }
        has("Избранное  (2)"); has("Море  (2)"); has("Мусор  (1)")

        // an index that has albums takes nothing from the file
        favorites().let { json ->
            json.getJSONArray("albums").put(JSONObject().put("name", "Чужой").put("paths", org.json.JSONArray()))
            File(root, ".diskview/favorites.json").writeText(json.toString())
        }
        Host.scanAfter(rule) { rule.onNodeWithContentDescription("Меню").performClick(); tap("Обновить") }
        hasNot("Чужой  (0)")
    }

    @Test
    fun junkMarksMoveFilesAndAFavouriteIsNeverJunk() {
        start()
        photos()
        select("IMG_20240315_101500.jpg", "IMG_20240315_103000.jpg")
        rule.onNodeWithContentDescription("В альбом").performClick()
        field("Новый альбом").performTextInput("Море")
        tap("Создать и добавить")
        Host.settle(rule)
        select("IMG_20240315_101500.jpg", "IMG_20240317_120000.jpg")
        rule.onNodeWithContentDescription("Ещё").performClick()
        // Two files are selected, but only the one outside any album may become junk.
        tap("В мусор (2)")
        Host.settle(rule)
        // the favourite stays; the other one moves to Мусор
        tile("IMG_20240315_101500.jpg").assertExists()
        tile("IMG_20240317_120000.jpg").assertDoesNotExist()
        back()
        has("Мусор  (1)")
        tap("Мусор  (1)")
        Host.settle(rule)
        // Inside Мусор, a long press selects the file and «Не мусор (1)» takes the mark off,
        // leaving the section empty.
        tile("IMG_20240317_120000.jpg").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Не мусор (1)")
        Host.settle(rule)
        has("Здесь пусто")
        back()
        // With the mark gone, Фото is back at 7.
        has("Фото  (7)")
        // unfavourite: the star goes and Избранное shrinks
        photos()
        select("IMG_20240315_101500.jpg")
        rule.onNodeWithContentDescription("Ещё").performClick()
        // Unfavouriting takes the photo out of its album; only IMG_20240315_103000.jpg keeps a
        // star, so Избранное drops to 1.
        tap("Убрать из избранного")
        Host.settle(rule)
        rule.onAllNodesWithContentDescription("В избранном", useUnmergedTree = true).assertCountEquals(1)
        back()
        has("Избранное  (1)")
    }
}
