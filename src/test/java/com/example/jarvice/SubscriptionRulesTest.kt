/*
 * Calls MainActivity's parsing and loading members directly inside a launched activity through
 * onMain, with the stored subscription and server pick cleared first. Each test walks a table of
 * inputs and expected results. Each assertion passes the input as its message, so a failing row
 * names itself.
 */
package com.example.jarvice

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The URL rules of parseSubscriptionIntent / normalizeSubscriptionUrl and LoadSubscription's selection rule. */
@RunWith(AndroidJUnit4::class)
class SubscriptionRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val selection = ServerSelectionStore(ctx)

    @Before
    fun reset() = runBlocking {
        SubscriptionStore(ctx).clearSubscriptionUrl()
        selection.clearSelectedServerId()
    }

    /**
     * Launches the activity, runs block with it on the main thread, then closes it.
     */
    private fun onMain(block: (MainActivity) -> Unit) { launchMain().use { it.onActivity(block) } }

    /**
     * A null link becomes an intent with no data.
     */
    private fun MainActivity.parse(link: String?) =
        parseSubscriptionIntent(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent())

    @Test
    fun linkFormsGiveTheCanonicalUrl() = onMain { a ->
        val b = "https://links-b.example/demo-token-0001"
        // The query keys url, subscription_url and link are accepted. The host is lowercased and
        // anything past the token is dropped, whether path or query. A bare token, letters,
        // digits, _ and - included, gets the links-b.example host.
        mapOf(
            "jarvice://subscription?url=https://links-a.example/demo-token-0001" to "https://links-a.example/demo-token-0001",
            "jarvice://add?subscription_url=https://links-c.example/demo-token-0001" to "https://links-c.example/demo-token-0001",
            "jarvice://subscription?link=https://LINKS-D.example/demo-token-0001/x" to "https://links-d.example/demo-token-0001",
            "jarvice://add/https://links-b.example/demo-token-0001" to b,
            "jarvice://subscription/https://links-b.example/demo-token-0001?a=1" to b,
            "jarvice://add/demo-token-0001" to b,
            "jarvice://subscription/A_z-9876" to "https://links-b.example/A_z-9876",
        ).forEach { (link, url) -> assertEquals(link, url, a.parse(link)) }
    }

    /**
     * Refused: no link, a scheme other than jarvice, a host other than add or subscription, tokens
     * of 7 characters, with dots or of 129 characters, an http inner URL, a foreign host and a
     * short inner token.
     */
    @Test
    fun badLinksGiveNull() = onMain { a ->
        listOf(
            null, "https://add/demo-token-0001", "jarvice://open/demo-token-0001",
            "jarvice://add/short7x", "jarvice://add/bad.token.0001", "jarvice://add/" + "a".repeat(129),
            "jarvice://add/demo-token-0001?url=http://links-a.example/demo-token-0001",
            "jarvice://subscription?url=https://evil.example/demo-token-0001",
            "jarvice://add/https://links-a.example/short",
        ).forEach { assertEquals(it, null, a.parse(it)) }
        val a8 = "https://links-a.example/"
        // Refused: blank, an unlisted host, a listed host with a suffix, ftp, no scheme, no token
        // and the same bad tokens as above.
        listOf(null, " ", "https://links-e.example/demo-token-0001", "https://links-a.example.evil/demo-token-0001",
            "ftp://links-a.example/demo-token-0001", "links-a.example/demo-token-0001", a8, a8 + "short7x",
            a8 + "bad.token.0001", a8 + "a".repeat(129)
        ).forEach { assertEquals(it, null, a.normalizeSubscriptionUrl(it)) }
        // Upper-case scheme, surrounding spaces and a query are tolerated; 128 characters is the
        // longest token accepted, since 129 is refused above.
        assertEquals(a8 + "a".repeat(128), a.normalizeSubscriptionUrl(" HTTPS://links-a.example/" + "a".repeat(128) + "?q=1 "))
    }

    /** Persisted id if the subscription has it, else the current one, else the first; a blank one is not saved. */
    @Test
    fun selectionRule() = onMain { a ->
        listOf(
            listOf("fi-1", "de-1", "demo-token-0001", "fi-1", "fi-1"),
            listOf("zz-9", "de-1", "demo-token-0001", "de-1", "de-1"),
            listOf("zz-9", "", "demo-token-0001", "nl-1", "nl-1"),
            listOf("fi-1", "", "empty-token-0001", "", "fi-1"),
        ).forEach { (saved, current, token, shown, stored) ->
            runBlocking {
                // Rows are saved id, current id, token, expected shown id, expected stored id.
                // fi-1 is in the demo subscription and wins over de-1. zz-9 is not, so de-1 stays.
                // With neither, the first server nl-1 is chosen. The empty subscription leaves
                // nothing shown and fi-1 stored.
                selection.saveSelectedServerId(saved)
                val selected = mutableStateOf(current)
                // Only selected is read afterwards; the other states are throwaways, and the
                // links-a.example subscription is loaded for real.
                a.loadSubscription("https://links-a.example/$token", mutableStateOf(""), mutableStateOf(false),
                    mutableStateOf<SubscriptionOverview?>(null), mutableStateOf(emptyList<ConnectionProfile>()),
                    mutableStateOf(emptyList<ServerInfo>()), selected, mutableStateOf(""))
                assertEquals(token + saved, shown, selected.value)
                assertEquals(token + saved, stored, selection.selectedServerIdFlow.first())
            }
        }
    }
}
