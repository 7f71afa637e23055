/*
 * Runs the servers, settings and apps screens of MainActivity through Compose and checks that each
 * choice survives a relaunch. It also checks the boot broadcast's response to the auto-start
 * setting. reset clears the subscription and server pick and stores Mihomo with auto-start off, so
 * each ScreensJobTest test starts from the same state. ScreensJobAppsTest installs three apps and
 * reads the apps screen's two sections by the position of the "Остальные" header.
 */
package com.example.jarvice

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.CATEGORY_LAUNCHER
import android.content.Intent.CATEGORY_LEANBACK_LAUNCHER
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val ui = UiSettingsStore(ctx)

    @Before
    fun reset() = runBlocking {
        SubscriptionStore(ctx).clearSubscriptionUrl()
        ServerSelectionStore(ctx).clearSelectedServerId()
        ui.saveVpnCore(UiSettingsStore.CORE_MIHOMO)
        ui.saveTvAutoStart(false)
    }

    /**
     * Waits for the card, clicks it, then waits until the opened screen satisfies until.
     */
    private fun open(card: String, until: () -> Boolean) {
        compose.settle { compose.hasText(card) }
        compose.onNodeWithText(card).performClick()
        compose.settle(until = until)
    }

    @Test
    fun serversScreenListsPingsAndKeepsThePickAfterRestart() {
        // The link launch loads the demo subscription and stores its URL, which the second launch
        // restores.
        launchMain("jarvice://add/demo-token-0001").use {
            compose.settle { compose.hasText("Данные подписки обновлены") }
            open("Серверы") {
                // Ping results: two server texts end in " мс" and one reads "недоступен".
                compose.hasText("✓ Нидерланды, Амстердам") && compose.hasText("Финляндия, Хельсинки") &&
                    compose.hasText("недоступен") && compose.screenTexts().count { it.endsWith(" мс") } == 2
            }
            compose.onNodeWithText("Германия, Франкфурт").performClick()
            // open waits for the Серверы card to be shown again before clicking it, then expects
            // the ✓ on the newly picked server.
            open("Серверы") { compose.hasText("✓ Германия, Франкфурт") }
        }
        // A fresh launch without a link must restore both the URL and the pick, with Нидерланды
        // now unmarked.
        launchMain().use {
            compose.settle { compose.hasText("Данные подписки обновлены") }
            open("Серверы") { compose.hasText("✓ Германия, Франкфурт") && compose.hasText("Нидерланды, Амстердам") }
        }
    }

    @Test
    fun settingsSwitchCoreAndAutoStartAndShowThemAfterRestart() {
        launchMain().use {
            open("Настройки") { compose.hasText("✓ Mihomo") && compose.hasText("Выключено") }
            compose.onNodeWithText("Sing-box").performClick()
            compose.onNodeWithText("Автозапуск при включении ТВ").performClick()
            // Waits on both the screen and the stored flows, so both choices are persisted before
            // the activity is closed.
            compose.settle {
                compose.hasText("✓ Sing-box") && compose.hasText("Включено") &&
                    runBlocking { ui.vpnCoreFlow.first() == UiSettingsStore.CORE_SING_BOX && ui.tvAutoStartFlow.first() }
            }
        }
        launchMain().use {
            open("Настройки") { compose.hasText("Настройки") }
            // performScrollToNode fails when no matching node exists, so these two scrolls are the
            // checks that both rows carry the ✓ after the restart.
            val list = compose.onNode(hasScrollAction())
            list.performScrollToNode(hasText("✓ Sing-box"))
            list.performScrollToNode(hasText("✓ Автозапуск при включении ТВ"))
            compose.settle { compose.hasText("Включено") && !compose.hasText("✓ Mihomo") }
        }
    }

    @Test
    fun bootOpensMainActivityOnlyWithAutoStartOn() {
        // Off first: with auto-start off nothing may be started; with it on, MainActivity must be.
        for (on in listOf(false, true)) {
            runBlocking { ui.saveTvAutoStart(on) }
            var done = false
            // Final receiver of the ordered broadcast; it runs after the registered receivers, so
            // done marks that the app's receiver has had its turn.
            val last = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { done = true }
            }
            ctx.sendOrderedBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED), null, last, null, 0, null, null)
            val end = System.currentTimeMillis() + 10_000
            // Idles the main looper, where broadcasts are delivered, with real sleeps for up to 10
            // s.
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // The next activity started from the application, or null when none was started.
            val started = shadowOf(ctx).nextStartedActivity
            if (on) assertEquals(MainActivity::class.java.name, started?.component?.className) else assertNull(started)
        }
    }
}

@RunWith(AndroidJUnit4::class)
class ScreensJobAppsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Row titles under "Выбранные" and under "Остальные". */
    private fun sections(): Pair<List<String>, List<String>> {
        val texts = compose.screenTexts()
        val split = texts.indexOf("Остальные")
        val names = listOf("YouTube", "Браузер", "Кинопоиск")
        return texts.take(split).filter { it.removePrefix("✓ ") in names } to
            texts.drop(split).filter { it in names || it.removePrefix("✓ ") in names }
    }

    private fun openApps(selected: List<String>, others: List<String>) {
        compose.settle { compose.hasText("Приложения") }
        compose.onNodeWithText("Приложения").performClick()
        compose.settle { sections() == selected to others }
    }

    @Test
    fun appsScreenMovesAToggledAppToOthersAndConnectGetsTheRest() {
        installApp("Кинопоиск", "ru.kinopoisk.tv", CATEGORY_LEANBACK_LAUNCHER)
        installApp("YouTube", "com.google.youtube.tv", CATEGORY_LAUNCHER, CATEGORY_LEANBACK_LAUNCHER)
        installApp("Браузер", "org.example.browser", CATEGORY_LAUNCHER)
        launchMain().use {
            openApps(listOf("✓ YouTube", "✓ Браузер", "✓ Кинопоиск"), emptyList())
            // Unchecking Кинопоиск must move it under Остальные without its ✓.
            compose.onNodeWithText("✓ Кинопоиск").performClick()
            compose.settle { sections() == listOf("✓ YouTube", "✓ Браузер") to listOf("Кинопоиск") }
        }
        // The second launch must show the stored selection unchanged.
        launchMain().use { scenario ->
            openApps(listOf("✓ YouTube", "✓ Браузер"), listOf("Кинопоиск"))
            scenario.onActivity { activity ->
                val allowed = runBlocking { loadAllowedApps(activity) }
                assertEquals(setOf("com.google.youtube.tv", "org.example.browser"), allowed.toSet())
            }
        }
    }
}
