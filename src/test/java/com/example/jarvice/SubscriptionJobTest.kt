/*
 * Exercises subscription handling through MainActivity's screens. Tests launch by link, relaunch
 * without one and hand further links to the running activity with deliver, waiting with settle for
 * the texts each step should show. reset clears the stored URL and server pick, so a launch
 * without a link starts with no subscription. The last test moves the compose clock to just short
 * of four hours and then past it, using the stored URL as the marker that a reload took place.
 */
package com.example.jarvice

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Load by link, restore at start, onNewIntent, errors, delete. */
@RunWith(AndroidJUnit4::class)
class SubscriptionJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun reset() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        SubscriptionStore(ctx).clearSubscriptionUrl()
        ServerSelectionStore(ctx).clearSelectedServerId()
    }

    /**
     * True only when every one of texts is on screen at the same time.
     */
    private fun showsAll(vararg texts: String) = compose.screenTexts().containsAll(texts.toList())

    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s))

    /** As Android hands a link to the running singleTask activity; the start intent is put back after, since
     *  ActivityScenario tracks the activity by it (else close() waits forever). */
    private fun deliver(a: MainActivity, i: Intent) {
        val start = a.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i)
        a.intent = start
    }

    @Test
    fun linkLoadsRestoresSwitchesAndDeletes() {
        launchMain("jarvice://add/demo-token-0001").use {
            // The link launch loads the subscription and stores it for the next launch.
            compose.settle { showsAll("Нидерланды, Амстердам", "Добавлена", "Данные подписки обновлены") }
        }
        launchMain().use { s ->
            compose.settle { showsAll("Нидерланды, Амстердам", "Добавлена") }
            // A query-form link to a second token replaces the subscription; the new one lists
            // США, Нью-Йорк.
            s.onActivity { deliver(it, link("jarvice://subscription?url=https://links-a.example/second-token-0002")) }
            compose.settle { compose.hasText("США, Нью-Йорк") }
            // A link to a foreign host must be refused with an error message.
            s.onActivity { deliver(it, link("jarvice://subscription?url=https://evil.example/xxxxxxxx")) }
            compose.settle { compose.hasText("Некорректная ссылка подписки Jarvice") }
            compose.onNodeWithText("Настройки").performClick()
            compose.settle { compose.hasText("Удалить подписку") }
            compose.onNodeWithText("Удалить подписку").performClick()
            // After the delete, the screen shows "Не выбран" and "Нет" and the old servers are
            // gone.
            compose.settle { showsAll("Не выбран", "Нет") && !compose.hasText("США, Нью-Йорк") }
        }
        launchMain().use {
            compose.settle()
            assertTrue(showsAll("Не выбран", "Нет"))
            // With nothing stored, the next launch must not start a load.
            assertFalse(compose.hasText("Загрузка..."))
        }
    }

    @Test
    fun serverErrorAndEmptySubscriptionAreShown() {
        // An unknown token must show the service's error; the empty token must show the no-servers
        // message.
        launchMain("jarvice://add/unknown-token-9999").use { s ->
            compose.settle { compose.hasText("Подписка не найдена") }
            s.onActivity { deliver(it, link("jarvice://add/empty-token-0001")) }
            compose.settle { compose.hasText("В подписке нет серверов") }
        }
    }

    @Test
    fun subscriptionIsReloadedEveryFourHours() {
        val store = SubscriptionStore(ApplicationProvider.getApplicationContext())
        launchMain("jarvice://add/demo-token-0001").use {
            compose.settle { compose.hasText("Данные подписки обновлены") }
            // A reload saves the URL again; the LaunchedEffect's delays run on the compose clock.
            runBlocking { store.clearSubscriptionUrl() }
            // One minute short of four hours: no reload yet, so the cleared URL is still empty.
            compose.mainClock.advanceTimeBy(4 * 60 * 60 * 1000L - 60_000)
            compose.settle()
            assertEquals("", runBlocking { store.subscriptionUrlFlow.first() })
            compose.mainClock.advanceTimeBy(60_000)
            // The last minute reaches four hours; the reload stores the canonical URL, where a
            // bare token maps to links-b.example.
            compose.settle { runBlocking { store.subscriptionUrlFlow.first() } == "https://links-b.example/demo-token-0001" }
        }
    }
}
