/*
 * Drives MainActivity under Robolectric through its Compose UI, with a local StandInServer
 * answering the app's Gemini and OpenRouter calls. Before each test the server is started, which
 * points the app's base URLs at it. After each test, every scenario opened through launch is
 * closed and then the server stops. Saved state is seeded and checked through SecurityUtils.
 * Several tests close one scenario and launch another to show that statuses, deletions and the
 * active key and provider outlive the activity.
 */
package com.example.testproia

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.testproia.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Only good-gemini and good-or are accepted, so the profiles built with bad-gemini and bad-or
     * get the server's 401 "API key not valid" error.
     */
    private val server = StandInServer("good-gemini", "good-or")
    /**
     * Every scenario launched is kept here, so stop() can close them even when a test fails
     * partway.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private val gemini = ApiProfile(memo = "Gem", key = "good-gemini")
    private val badGemini = ApiProfile(memo = "Mala", key = "bad-gemini")
    private val openRouter = ApiProfile(memo = "OR", key = "good-or", provider = "OpenRouter")
    private val badOpenRouter = ApiProfile(memo = "OR malo", key = "bad-or", provider = "OpenRouter")

    @Before
    fun startServer() { server.start() }

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        server.stop()
    }

    /** Launches MainActivity, after saving [saved] as the agenda where any is given. */
    private fun launch(vararg saved: ApiProfile): ActivityScenario<MainActivity> {
        // Called with no profiles, this leaves the agenda as it is, so a second launch in the same
        // test reads whatever the earlier scenario saved.
        if (saved.isNotEmpty()) SecurityUtils.saveApiAgenda(context, saved.toList())
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    private fun ActivityScenario<MainActivity>.vm(): GeminiViewModel {
        lateinit var vm: GeminiViewModel
        // onActivity runs its block before returning, so the lateinit is set by the time it is
        // read. ViewModelProvider(it) gives the instance held in the activity's ViewModelStore.
        onActivity { vm = ViewModelProvider(it)[GeminiViewModel::class.java] }
        return vm
    }

    /**
     * Server replies arrive asynchronously, so this polls the semantics tree for up to 10 seconds
     * and fails the test if no node ever shows the text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * These are the clickable children of a card, found by its memo text; the tests use [0] to
     * copy and [1] to delete.
     */
    private fun cardButtons(memo: String) = compose.onAllNodes(hasClickAction() and hasParent(hasText(memo)))

    private fun send(text: String) {
        // onNode fails if more than one text field is on screen; an empty text skips typing so
        // that sending nothing can be tested.
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        // The send button is taken to be the last clickable node that is a sibling of the text
        // field.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction())).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * This gives the left edge in root coordinates, so the order of items laid out in a row can be
     * compared.
     */
    private fun left(text: String) = compose.onNodeWithText(text).getBoundsInRoot().left

    @Test
    fun startShowsSavedConnectionsOnRepositoryTab() {
        launch(gemini, openRouter)
        compose.onNodeWithText("Gestor Adaptativo").assertExists()
        // Each card shows its provider and status, and profiles that have not been tested show
        // Pendiente.
        compose.onNodeWithText("Gemini | Pendiente").assertExists()
        compose.onNodeWithText("OpenRouter | Pendiente").assertExists()
    }

    @Test
    fun tabsSwitchBetweenChatAndRepository() {
        launch()
        click("Chat")
        compose.onNodeWithText("Escribe un mensaje...").assertExists()
        click("Repositorio")
        compose.onNodeWithText("Gestor Adaptativo").assertExists()
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun wideScreenHasRailInsteadOfBottomBar() {
        launch(gemini)
        compose.onNodeWithText("Gem").assertExists()
        // At 800dp wide the tabs are named Chat and API Repo, so the absence of the bottom bar's
        // Repositorio label shows that the rail replaced it.
        compose.onNodeWithText("Repositorio").assertDoesNotExist()
        click("Chat")
        compose.onNodeWithText("Escribe un mensaje...").assertExists()
        click("API Repo")
        compose.onNodeWithText("Gem").assertExists()
    }

    @Test
    fun addConnectionNeedsMemoAndKeyThenSavesAndTestsIt() {
        launch()
        click("Añadir")
        // The first save with both fields empty, and the second with only a memo, must leave the
        // dialog open and save nothing. Only once a key is entered does the dialog close, save the
        // connection and test it.
        click("Guardar y Probar")
        compose.onNodeWithText("Nombre de Memo").performTextInput("Nueva")
        click("Guardar y Probar")
        compose.onNodeWithText("Nueva Conexión").assertExists()
        assertTrue(SecurityUtils.getApiAgenda(context).isEmpty())
        compose.onNodeWithText("API Key").performTextInput("good-gemini")
        click("Guardar y Probar")
        compose.onNodeWithText("Nueva Conexión").assertDoesNotExist()
        waitFor("Gemini | OK ✅")
        assertEquals(listOf("Nueva"), SecurityUtils.getApiAgenda(context).map { it.memo })
    }

    @Test
    fun testAllShowsAndSavesEveryStatus() {
        val scenario = launch(gemini, badOpenRouter)
        // The test-all button has no text of its own, so it is found as the clickable sibling of
        // Añadir.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Añadir"))).performClick()
        waitFor("Gemini | OK ✅")
        waitFor("OpenRouter | Fail ❌")
        // After closing and relaunching, both statuses must still appear, which shows they were
        // written to the agenda and not only held in memory.
        scenario.close()
        launch()
        compose.onNodeWithText("Gemini | OK ✅").assertExists()
        compose.onNodeWithText("OpenRouter | Fail ❌").assertExists()
    }

    @Test
    fun usingOpenRouterConnectionListsFreeModelsFirstAndKeepsKeyAndProvider() {
        val scenario = launch(gemini, openRouter)
        click("OR")
        waitFor("OpenRouter | OR OK 🟢")
        // The server lists gpt-4o first, so the free model sitting to its left shows the app's
        // free-first sort. Chip labels are in upper case.
        assertTrue(left("META-LLAMA/LLAMA-3.3-70B-INSTRUCT:FREE") < left("OPENAI/GPT-4O"))
        scenario.close()
        // A fresh launch with the agenda untouched must restore the key and provider picked by
        // clicking OR.
        val vm = launch().vm()
        assertEquals(listOf("good-or", "OpenRouter"), listOf(vm.apiKey.value, vm.currentProvider.value))
    }

    @Test
    fun modelIsChosenFromTopBarChipOrChatMenu() {
        launch(gemini)
        click("Gem")
        waitFor("MODELS/GEMINI-2.5-PRO")
        click("MODELS/GEMINI-2.5-PRO")
        click("Chat")
        // In the chat the current model shows in lower case; opening that menu and picking flash
        // must replace the pro label.
        click("models/gemini-2.5-pro")
        click("models/gemini-2.5-flash")
        compose.onNodeWithText("models/gemini-2.5-pro").assertDoesNotExist()
        compose.onNodeWithText("models/gemini-2.5-flash").assertExists()
    }

    @Test
    @Config(qualifiers = "h1280dp") // room for every message of the chat
    fun chatThroughGemini() {
        val scenario = launch(gemini, badGemini)
        click("Chat")
        // No connection has been chosen yet, so this send runs with no key.
        send("sin clave")
        click("Repositorio")
        click("Gem")
        click("Chat")
        send("")
        // Sending an empty field must add no message.
        assertTrue(scenario.vm().messages.isEmpty())
        send("hola")
        waitFor("gemini-2.5-flash recibió: hola")
        // The image path goes straight through sendMessage. The server replies with the decoded
        // PNG size, which is not fixed here, so only the start of the reply is matched.
        scenario.vm().sendMessage("mira", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        waitFor("gemini-2.5-flash recibió: mira + imagen image/png de", substring = true)
        click("Repositorio")
        click("Mala")
        click("Chat")
        send("otra")
        // Mala carries bad-gemini, so the server's 401 message reaches the chat after "Error: ".
        waitFor("Error: API key not valid")
    }

    @Test
    @Config(qualifiers = "h1280dp") // room for every message of the chat
    fun chatThroughOpenRouterSendsTheHistory() {
        launch(openRouter)
        click("OR")
        click("Chat")
        send("uno")
        // The server reports how many messages it got: 1 for the first send, then 3 (uno, the
        // reply, dos), which shows the whole history is sent.
        waitFor("gemini-2.5-flash (1 mensajes): uno")
        send("dos")
        waitFor("gemini-2.5-flash (3 mensajes): dos")
    }

    @Test
    fun deleteRemovesTheConnectionForGood() {
        val scenario = launch(gemini, openRouter)
        cardButtons("Gem")[1].performClick()
        // After a relaunch the card must still be gone and the other one kept, which shows the
        // deletion reached the saved agenda.
        compose.onNodeWithText("Gem").assertDoesNotExist()
        scenario.close()
        launch()
        compose.onNodeWithText("Gem").assertDoesNotExist()
        compose.onNodeWithText("OR").assertExists()
    }

    @Test
    fun copyPutsThatCardsKeyOnTheClipboard() {
        launch(gemini, openRouter)
        cardButtons("OR")[0].performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip must hold this card's key and not the key of the other card.
        assertEquals("good-or", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
