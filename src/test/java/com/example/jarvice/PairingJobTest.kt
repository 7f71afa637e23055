/*
 * Drives TV pairing against the stub pairing service, with the test playing the phone: it creates,
 * binds and queries codes over HTTP while the app's QR screen polls the same service. Screens
 * advance through settle and until. until also moves the compose clock, so the poller's 2 s waits
 * can elapse. Two tests build a TvPairingPoller over their own mutable states and launch it in the
 * activity's lifecycleScope, then read the outcome from those states once the job has completed or
 * been cancelled. reset clears the stored URL before each test.
 */
package com.example.jarvice

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PairingJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The store a successful bind writes to; savedUrl reads it back and reset clears it.
     */
    private val store = SubscriptionStore(ApplicationProvider.getApplicationContext())

    @Before
    fun reset() = runBlocking { store.clearSubscriptionUrl() }

    /** Phone side / status check of the stub pairing service; returns the JSON answer. */
    private fun pairing(path: String, body: String? = null): JSONObject {
        // Sends GET when no body is given and POST with a JSON body otherwise; any answer other
        // than 200 fails the test at the assertion below.
        val c = URL("https://pairing-service.example/api/tv-pair/$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, c.responseCode)
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Phone side of pairing: attaches url to code and expects the service to report "ready".
     */
    private fun bind(code: String, url: String) =
        assertEquals("ready", pairing("bind", """{"code":"$code","subscriptionUrl":"$url"}""").getString("status"))

    /** Настройки → "Подключить аккаунт"; returns the code shown on the QR screen. */
    private fun openPairing(): String {
        compose.settle { compose.hasText("Настройки") }
        compose.onNodeWithText("Настройки").performClick()
        compose.settle { compose.hasText("Подключить аккаунт") }
        compose.onNodeWithText("Подключить аккаунт").performClick()
        // Waits for both the screen title and a "Код: " text, so the code() call below is never
        // null.
        compose.settle { compose.hasText("Добавление подписки") && code() != null }
        return code()!!
    }

    /**
     * The text after "Код: " in the first screen text that starts with it; null while no such text
     * is shown.
     */
    private fun code() = compose.screenTexts().firstOrNull { it.startsWith("Код: ") }?.removePrefix("Код: ")

    /** settle that also moves the compose clock, which times the LaunchedEffect's 2 s waits. */
    private fun until(cond: () -> Boolean) = compose.settle { compose.mainClock.advanceTimeBy(100); cond() }

    /**
     * Blocking read of the first value the store's flow emits.
     */
    private fun savedUrl() = runBlocking { store.subscriptionUrlFlow.first() }

    @Test
    fun pairingFromSettingsBindsAndLoadsTheSubscription() = launchMain().use {
        val code = openPairing()
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{8}")))
        // A node can be in the semantics tree with zero height, so the height check shows the code
        // is actually laid out.
        assertTrue("code not drawn", compose.onNodeWithText("Код: $code").fetchSemanticsNode().size.height > 0)
        // Before the bind, the service still reports the code as pending.
        assertEquals("pending", pairing("status/$code").getString("status"))

        bind(code, "https://links-a.example/demo-token-0001")
        // Uses until rather than settle, because the poller only wakes once the compose clock has
        // been advanced.
        until { compose.hasText("Подписка добавлена через QR") && !compose.hasText("Добавление подписки") }
        assertTrue(compose.hasText("Обновлено:"))
        assertEquals("https://links-a.example/demo-token-0001", savedUrl())
        // The servers of the loaded subscription are listed, and the ✓ marks the picked one.
        compose.onNodeWithText("Серверы").performClick()
        until {
            listOf("✓ Нидерланды, Амстердам", "Германия, Франкфурт", "Финляндия, Хельсинки").all(compose::hasText)
        }
    }

    /** A bound URL that does not normalize is refused; Закрыть cancels the poll in flight. */
    @Test
    fun foreignUrlIsRefusedAndCloseStopsPolling() = launchMain().use {
        // evil.example is expected to be refused: the poller shows the error and nothing is saved.
        bind(openPairing(), "https://evil.example/abcdefgh")
        until { compose.hasText("Получена некорректная ссылка подписки") && !compose.hasText("Добавление подписки") }
        assertEquals("", savedUrl())

        val code = openPairing()
        // Closes before the bind, then runs about 6 s of real time with the clock moving 100 ms
        // per step, which would give a surviving poll several rounds to pick up the bind.
        compose.onNodeWithText("Закрыть").performClick()
        bind(code, "https://links-a.example/demo-token-0001")
        val end = System.currentTimeMillis() + 6_000
        until { System.currentTimeMillis() > end }
        assertFalse(compose.hasText("Добавление подписки"))
        assertFalse("polled after Закрыть", compose.hasText("Подписка добавлена через QR"))
        assertEquals("", savedUrl())
    }

    @Test
    fun expiredCodeStopsPollingWithMessage() = launchMain().use { scenario ->
        val code = "EXP" + System.nanoTime().toString().takeLast(8)
        pairing("create", """{"code":"$code","ttl":0}""")
        val show = mutableStateOf(true)
        val pairCode = mutableStateOf(code)
        val url = mutableStateOf("")
        val error = mutableStateOf("")
        val servers = mutableStateOf<List<ServerInfo>>(emptyList())
        lateinit var job: Job
        // onActivity runs on the main thread with the activity, which the poller and
        // lifecycleScope need.
        scenario.onActivity { a ->
            val poller = TvPairingPoller(
                a, show, pairCode, url, error, mutableStateOf(false),
                mutableStateOf<SubscriptionOverview?>(null), mutableStateOf<List<ConnectionProfile>>(emptyList()),
                servers, mutableStateOf(""), mutableStateOf(""),
            )
            job = a.lifecycleScope.launch { poller.invoke() }
        }
        // On expiry the poller must end by itself, with the error set, the screen hidden, code and
        // URL cleared and no servers.
        until { job.isCompleted }
        assertEquals("QR-код истёк. Создайте новый.", error.value)
        assertFalse(show.value)
        assertEquals("", pairCode.value)
        assertEquals("", url.value)
        assertTrue(servers.value.isEmpty())
    }

    /** Closing the screen cancels a poll mid-request or mid-load; that is neither an error nor a success. */
    @Test
    fun cancelledPollShowsNothing() = launchMain().use { scenario ->
        val looper = shadowOf(Looper.getMainLooper())
        // pending is never bound; ready, its reverse and so a distinct code, is bound before any
        // polling starts.
        val pending = "CAN" + System.nanoTime().toString().takeLast(8)
        val ready = pending.reversed()
        listOf(pending, ready).forEach { pairing("create", """{"code":"$it"}""") }
        bind(ready, "https://links-a.example/demo-token-0001")
        for (code in listOf(pending, ready)) {
            val show = mutableStateOf(true)
            val error = mutableStateOf("")
            val loading = mutableStateOf(false)
            val synced = mutableStateOf("")
            lateinit var job: Job
            scenario.onActivity { a ->
                val poller = TvPairingPoller(
                    a, show, mutableStateOf(code), mutableStateOf(""), error, loading,
                    mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(emptyList()),
                    mutableStateOf(""), synced,
                )
                job = a.lifecycleScope.launch { poller.invoke() }
            }
            // The 2 s wait ends and the status request goes to the IO pool; for the bound code,
            // one task at a time until the load is under way. Then the job is cancelled.
            looper.idleFor(Duration.ofMillis(2_000))
            // Steps the looper one task at a time, with short real sleeps, so the cancel lands
            // once loading has turned true.
            if (code == ready) while (!loading.value) { Thread.sleep(5); looper.runOneTask() }
            job.cancel()
            until { job.isCompleted }
            // A cancel must leave no error, loading reset, the screen still shown and synced
            // empty.
            assertEquals(listOf("", false, true, ""), listOf(error.value, loading.value, show.value, synced.value))
        }
    }
}
