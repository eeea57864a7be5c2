package com.example.testproia

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.example.testproia.standin.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts the stand-in server, opens MainActivity under Robolectric
 * (the host here) and prints what its first screen shows. Keys: -Dgemini.key, -Dopenrouter.key.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val geminiKey = System.getProperty("gemini.key", "gemini-key")
        val openRouterKey = System.getProperty("openrouter.key", "openrouter-key")
        val server = StandInServer(geminiKey, openRouterKey).start()
        println("Stand-in server at ${server.baseUrl}: Gemini key \"$geminiKey\", OpenRouter key \"$openRouterKey\"")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot().printToString())
        }
        server.stop()
    }
}
