/*
 * Drives the app end to end under Robolectric: MainActivity is opened from a subscription deep
 * link, the compose rule clicks buttons and waits for texts, and each started service intent is
 * run by hand through a ServiceController. The stores, the TunDevice companion and Mihomo's
 * running flag outlive a single test, so reset puts them back before each one. Connection state is
 * checked in two places at once, VpnStateStore and the last STATE_CHANGED broadcast. The helpers
 * chain as load, then consent, then connect, which runs the first service the app starts.
 */
package com.example.jarvice

import android.app.Activity
import android.app.Service
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.SubscriptionStore
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.VpnStateStore
import kotlinx.coroutines.runBlocking
import mihomo.core.Mihomo
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Pings, connect and disconnect from MainActivity, and the services' start / stop / failure branches. */
@RunWith(AndroidJUnit4::class)
class VpnJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = getApplicationContext<android.app.Application>()
    /**
     * Keyed by service class name, so a second intent for the same service reaches the instance
     * already created instead of building another, matching Android's one-instance rule.
     */
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Prefix shared by the services' action and extra names.
     */
    private val v = "com.example.jarvice.vpn."

    @Before
    fun reset() = runBlocking {
        SubscriptionStore(app).clearSubscriptionUrl()
        // Each test starts on the mihomo core; singBoxConnectThenRevoke switches to sing-box
        // itself.
        UiSettingsStore(app).saveVpnCore(UiSettingsStore.CORE_MIHOMO)
        // Only this app is selected, so the tunnel's allowed list should come out as exactly its
        // package.
        AppSelectionStore(app).saveSelectedApps(setOf(app.packageName))
        // Undoes noDeviceOrRefusedConfigEndsDisconnected, which turns the device off in the
        // companion object that later tests share.
        TunDevice.present = true
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS) // only VPN consent asked
        // Mihomo's running flag is process-wide and would otherwise carry over from an earlier
        // test.
        Mihomo.stop()
    }

    // Runs the next started service as Android does (one instance per service); returns the intent.
    private fun runNext(): Intent {
        // The service is started only after the UI reacts, so settle is given the condition that a
        // start is queued before it is taken.
        compose.settle { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        // The component names the service class, loaded by reflection so one helper serves both
        // the mihomo and sing-box services.
        val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        running.getOrPut(cls.name) { buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        return intent
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun show(text: String) = compose.settle { compose.hasText(text) }

    /**
     * Pairs the stored flag with the broadcast one; the extra defaults to true, so a broadcast
     * missing "connected" cannot satisfy a false expectation, and last throws if no state
     * broadcast was sent.
     */
    private fun state() = VpnStateStore(app).isConnected() to shadowOf(app).broadcastIntents
        .last { it.action == "${v}STATE_CHANGED" }.getBooleanExtra("connected", true)

    private fun load(): MainActivity {
        lateinit var main: MainActivity
        launchMain("jarvice://add/demo-token-0001").onActivity { main = it }
        // Waits until the deep-linked subscription's server name and the other text are both on
        // screen before handing back the activity.
        compose.settle { compose.hasText("Нидерланды, Амстердам") && compose.hasText("Доступно обновление") }
        return main
    }

    // Connect, answering the VPN consent screen with [result].
    private fun consent(result: Int) {
        val main = load()
        click("Подключить")
        // Connecting asks for VPN consent through an activity started for a result; the test
        // answers it with result as if the user had chosen.
        compose.settle { shadowOf(main).peekNextStartedActivityForResult() != null }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, null)
    }

    // Connect, consenting to the VPN; the start intent, run.
    private fun connect(): Intent {
        consent(Activity.RESULT_OK)
        return runNext()
    }

    @Test
    fun mihomoConnectThenDisconnect() {
        val start = connect()
        // The mihomo service takes its YAML under the plain "config" extra, while sing-box uses
        // the prefixed EXTRA_CONFIG key.
        assertTrue("server: \"nl.node.example\"" in start.getStringExtra("config")!!)
        // TunDevice.apps holds the allowed list from the last establish(), so this shows the saved
        // app selection reached the tunnel.
        assertEquals(listOf(app.packageName), TunDevice.apps)
        assertTrue(Mihomo.isRunning())
        assertEquals(true to true, state())
        show("VPN подключен")

        click("Отключить")
        // Disconnecting starts two stop actions whose order is not fixed, so they are compared as
        // a set.
        assertEquals(setOf("${v}MIHOMO_STOP", "${v}STOP"), List(2) { runNext().action }.toSet())
        assertFalse(Mihomo.isRunning())
        assertTrue(TunDevice.lastClosed())
        assertEquals(false to false, state())
        show("VPN отключен")
    }

    @Test
    fun singBoxConnectThenRevoke() {
        runBlocking { UiSettingsStore(app).saveVpnCore(UiSettingsStore.CORE_SING_BOX) }
        val start = connect()
        val out = JSONObject(start.getStringExtra("${v}EXTRA_CONFIG")!!).getJSONArray("outbounds")
        assertEquals("nl.node.example", out.getJSONObject(0)["server"])
        assertEquals(true to true, state())
        // The connected server's id is remembered along with the state.
        assertEquals("nl-1", VpnStateStore(app).lastServerId())
        show("VPN подключен")
        compose.settle() // past the resume re-read, so only the broadcast turns it
        (running.values.single().get() as JarviceVpnService).onRevoke() // the system took the VPN
        assertTrue(TunDevice.lastClosed())
        show("VPN отключен")
    }

    @Test
    fun declinedConsentStartsNothing() {
        consent(Activity.RESULT_CANCELED)
        compose.settle()
        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(compose.hasText("VPN подключен"))
    }

    @Test
    fun noDeviceOrRefusedConfigEndsDisconnected() {
        // With no device, establish() returns null and the sing-box service must end up reporting
        // disconnected.
        TunDevice.present = false
        val start = Intent("${v}START").putExtra("${v}EXTRA_CONFIG", generateVpnConfig("sing_box", vlessProfile()))
        buildService(JarviceVpnService::class.java, start).create().startCommand(0, 1)
        assertEquals(false to false, state())

        TunDevice.present = true
        // Mihomo.start rejects a config whose tun is not enabled; the service must then close the
        // device it already established and report disconnected.
        buildService(MihomoVpnService::class.java, Intent().putExtra("config", "tun: {enable: false}"))
            .create().startCommand(0, 1)
        assertFalse(Mihomo.isRunning())
        assertTrue(TunDevice.lastClosed())
        assertEquals(false to false, state())
    }

    @Test
    fun connectWithoutSubscriptionAsksForOne() {
        // No deep link here, and reset cleared the subscription URL, so there is nothing to
        // connect to.
        launchMain()
        compose.settle { compose.hasText("Доступно обновление") }
        click("Подключить")
        show("Сначала загрузите подписку в настройках")
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun openingServersRefreshesPings() {
        load()
        compose.settle()
        click("Серверы")
        // nl-1, fi-1 listen; de-1 does not
        compose.settle { compose.screenTexts().count { it.endsWith(" мс") } == 2 && compose.hasText("недоступен") }
    }
}
