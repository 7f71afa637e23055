package com.example.jarvice

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command: MainActivity under Robolectric (the host), launched as the launcher
 * does, or with the link of -Djarvice.link, and the texts of each screen printed as a TV shows them.
 * Not a test (the name keeps it out of `mvn test`).
 */
@RunWith(AndroidJUnit4::class)
class AppRunner {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        launchMain(System.getProperty("jarvice.link")).use {
            compose.settle()
            show("Главный экран")
            for (card in listOf("Серверы", "Приложения", "Настройки")) {
                compose.onNodeWithText(card).performClick()
                compose.settle()
                show(card)
                compose.onNodeWithText("← Назад").performClick()
                compose.settle()
            }
        }
    }

    private fun show(title: String) {
        println("===== $title =====")
        compose.screenTexts().forEach { println("  $it") }
    }
}
