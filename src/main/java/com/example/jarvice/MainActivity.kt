/*
 * Builds this activity's Compose UI for a TV VPN client and keeps every piece of UI data as a
 * Compose state. It also creates the subscription, API, selection and VPN-state stores before
 * setContent, because the effects read those stores. Subscription links can come from the launch
 * intent, from later intents through incomingSubscriptionUrls, from QR scans or from pairing, and
 * each one goes through normalizeSubscriptionUrl before loadSubscription clears and refills the
 * overview, profile and server states. Starting the VPN builds a config on the IO dispatcher, asks
 * for system VPN consent when needed, and sends the config to one of two services picked by the
 * core setting; stopping sends a stop action to both services. The connected flag is updated from
 * the STATE_CHANGED broadcast, from onStart and from delayed re-reads after resume and after a
 * manual stop, while vpnOperationInProgress holds off the resume re-read during a stop.
 */
package com.example.jarvice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.apps.InstalledAppInfo
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.DeviceIdentityStore
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionApi
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.subscription.SubscriptionStore
import com.example.jarvice.subscription.toServerInfos
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.SingBoxManager
import com.example.jarvice.vpn.VpnStateStore
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class MainActivity : ComponentActivity() {
    /**
     * This is registered as a field because activity result launchers must be registered before
     * the activity reaches STARTED. The grant result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        }

    /**
     * The lateinit stores are assigned in onCreate before setContent, so the effects and helper
     * pieces never read them unset; any access before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var store: SubscriptionStore
    internal lateinit var api: SubscriptionApi
    internal lateinit var serverSelectionStore: ServerSelectionStore
    private lateinit var deviceIdentityStore: DeviceIdentityStore
    /**
     * The flow has no replay, so a URL emitted while nothing collects is dropped. With a collector
     * active, one URL can wait in the buffer; while that slot is full, tryEmit returns false and
     * the new URL is lost. The link in the launch intent is read separately by the startup effect
     * for this reason.
     */
    internal val incomingSubscriptionUrls = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
    )
    internal lateinit var appSelectionStore: AppSelectionStore
    internal lateinit var vpnStateStore: VpnStateStore

    /**
     * Carries connected/disconnected values from the broadcast receiver and onStart to the Compose
     * collector. It has the same no-replay, one-slot buffer behaviour, so a value emitted before
     * the collector starts is not delivered.
     */
    internal val vpnStateEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /**
     * Tracks the receiver registration so that onStart/onStop pairs never register twice or
     * unregister a receiver that is not registered.
     */
    private var vpnStateReceiverRegistered = false

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits the action, and this check returns early for any other
            // intent or a null one.
            if (intent?.action != "com.example.jarvice.vpn.STATE_CHANGED") {
                return
            }

            // A broadcast without the "connected" extra is read as disconnected, because the
            // default is false.
            val connected = intent.getBooleanExtra(
                "connected",
                false,
            )

            // The value is offered without suspending because onReceive cannot suspend; if the
            // buffer is full, the value is dropped.
            vpnStateEvents.tryEmit(connected)
        }
    }

    /**
     * Runs only after the consent callback has sent the start request;
     * requestVpnPermissionAndStart sets it to flip the UI flag to connected.
     */
    internal var onVpnPermissionGranted: (() -> Unit)? = null
    internal var pendingVpnConfig: String? = null
    /**
     * Unlike the config and the callback, these three fields are not cleared after the result
     * arrives. Each request writes them again before launching consent.
     */
    internal var pendingAllowedApps: ArrayList<String> = arrayListOf()
    internal var pendingServerId: String = ""
    /**
     * This default differs from the UI's initial CORE_MIHOMO, but requestVpnPermissionAndStart
     * always overwrites it before the launcher runs.
     */
    internal var pendingVpnCore: String = UiSettingsStore.CORE_SING_BOX

    /**
     * The pending fields carry the start request across the system VPN consent screen. The
     * callback only starts anything when consent was given and a non-blank config was left pending.
     */
    internal val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {

        // The property is copied into a local val so that the blank check can smart-cast it; a var
        // property cannot be smart-cast.
        val config = pendingVpnConfig

        // RESULT_OK comes back only when the user accepts the system VPN dialog. A refusal falls
        // through to the clean-up below without starting anything.
        if (it.resultCode == RESULT_OK && !config.isNullOrBlank()) {
            startJarviceVpn(
                config = config,
                allowedApps = pendingAllowedApps,
                serverId = pendingServerId,
                core = pendingVpnCore,
            )
            // The callback runs after the start intent has been sent, so the UI shows connected
            // only once the service has been asked to start.
            onVpnPermissionGranted?.invoke()
        }

        // The config and callback are cleared on both paths, so a later result cannot start a
        // stale config or flip the UI flag again.
        pendingVpnConfig = null
        onVpnPermissionGranted = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission is requested before anything else on each creation; the launcher returns
        // at once when no request is needed.
        requestNotificationPermissionIfNeeded()
        SingBoxManager.init(this)

        store = SubscriptionStore(this)
        // These stores take the application context, so they do not hold a reference to this
        // activity after it is destroyed.
        serverSelectionStore = ServerSelectionStore(applicationContext)
        deviceIdentityStore = DeviceIdentityStore(applicationContext)
        // The API is built from the identity store, so the identity store has to be created first.
        api = SubscriptionApi(deviceIdentityStore)
        appSelectionStore = AppSelectionStore(applicationContext)
        vpnStateStore = VpnStateStore(applicationContext)

        // A failure here is only logged, and onCreate goes on to build the UI.
        try {
            Log.d("JarviceLibbox", "libbox version: ${Libbox.version()}")
        } catch (e: Exception) {
            Log.e("JarviceLibbox", "libbox error", e)
        }

        setContent {
            // Inside the setContent lambda `this` is still the activity; the alias makes the calls
            // that hand it to helper pieces explicit.
            val activity = this
            // The pieces beside this file take the states themselves, so each one that they take is
            // kept as `xState` with `x` delegating to it.
            val subscriptionUrlState = remember { mutableStateOf("") }
            var subscriptionUrl by subscriptionUrlState

            // These data states use remember, so they are lost on recreation. The startup effect
            // below fills them again from the stored URL.
            val overviewState = remember {
                mutableStateOf<SubscriptionOverview?>(null)
            }
            val overview by overviewState

            val profilesState = remember {
                mutableStateOf<List<ConnectionProfile>>(emptyList())
            }
            val profiles by profilesState

            val serversState = remember {
                mutableStateOf<List<ServerInfo>>(emptyList())
            }
            var servers by serversState

            val loadingState = remember {
                mutableStateOf(false)
            }
            var loading by loadingState

            val statusState = remember { mutableStateOf("") }
            var status by statusState

            val lastSyncTextState = remember { mutableStateOf("") }
            val lastSyncText by lastSyncTextState
            val appUpdateState = remember { mutableStateOf<AppUpdate?>(null) }
            var appUpdate by appUpdateState
            val showUpdateDialogState = remember { mutableStateOf(false) }
            var showUpdateDialog by showUpdateDialogState
            val isDownloadingState = remember { mutableStateOf(false) }
            var isDownloading by isDownloadingState
            val downloadProgressState = remember { mutableFloatStateOf(0f) }
            val downloadProgress by downloadProgressState
            // Flags for screens and overlays use rememberSaveable, so an open screen survives
            // recreation, unlike the data states.
            var showQrScanner by rememberSaveable { mutableStateOf(false) }
            val showPairingState = rememberSaveable { mutableStateOf(false) }
            var showPairing by showPairingState
            val pairingCodeState = rememberSaveable { mutableStateOf("") }
            val pairingCode by pairingCodeState
            var showTvApps by rememberSaveable { mutableStateOf(false) }
            var showTvSettings by rememberSaveable { mutableStateOf(false) }
            var showTvServers by rememberSaveable { mutableStateOf(false) }
            // Starts at false on every composition. The state collector, the resume re-read and
            // the stop re-read then correct it.
            val vpnConnectedState = remember { mutableStateOf(false) }
            var vpnConnected by vpnConnectedState
            // Set to true when the user stops the VPN and back to false 1800 ms later, or when the
            // user taps connect. While it is true, the resume re-read leaves vpnConnected alone.
            val vpnOperationInProgressState = rememberSaveable { mutableStateOf(false) }
            var vpnOperationInProgress by vpnOperationInProgressState

            val lifecycleOwner = LocalLifecycleOwner.current

            val installedAppsState = remember { mutableStateOf<List<InstalledAppInfo>>(emptyList()) }
            val installedApps by installedAppsState
            val selectedPackagesState = remember { mutableStateOf<Set<String>>(emptySet()) }
            var selectedPackages by selectedPackagesState
            // CORE_MIHOMO holds only until the startup effect reads the saved core from
            // UiSettingsStore.
            var selectedVpnCore by rememberSaveable { mutableStateOf(UiSettingsStore.CORE_MIHOMO) }
            var tvAutoStartEnabled by rememberSaveable { mutableStateOf(false) }

            // The observer is attached once per lifecycle owner. The value at the end of the block
            // is the DisposableEffectResult whose dispose runs when the effect leaves composition
            // or the owner changes.
            DisposableEffect(lifecycleOwner) {
                val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                        // The re-read waits 700 ms after ON_RESUME, on the main looper. It counts
                        // as connected if the store says so or if any VPN-transport network
                        // exists.
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                // During a manual stop the 1800 ms re-read scheduled by the stop
                                // callback decides the flag, so this check is skipped.
                                if (!vpnOperationInProgress) {

                                    val actualConnected =
                                        activity.vpnStateStore.isConnected() ||
                                                activity.isJarviceVpnActive()

                                    vpnConnected = actualConnected
                                }

                                Log.e(
                                    "JarviceVPN",
                                    "resume vpnConnected=$vpnConnected",
                                )
                            },
                            700,
                        )
                    }
                }

                lifecycleOwner.lifecycle.addObserver(observer)

                LifecycleObserverDisposable(lifecycleOwner, observer)
            }

            val selectedServerIdState = remember { mutableStateOf("") }
            var selectedServerId by selectedServerIdState
            val downloadedMbState = remember { mutableStateOf(0.0) }
            val downloadedMb by downloadedMbState
            val totalMbState = remember { mutableStateOf(0.0) }
            val totalMb by totalMbState

            // Wraps the suspending member in a lifecycleScope coroutine so that click handlers and
            // effects can call it. Because the coroutine belongs to the activity scope and not to
            // an effect, it keeps running when the effect that started it is restarted.
            fun loadSubscription(url: String) {
                activity.lifecycleScope.launch {
                    // The call names `activity` explicitly so that it resolves to the suspending
                    // member with eight arguments and not to this local function.
                    activity.loadSubscription(
                        url,
                        statusState,
                        loadingState,
                        overviewState,
                        profilesState,
                        serversState,
                        selectedServerIdState,
                        lastSyncTextState,
                    )
                }
            }

            // Настройки and the main screen's callbacks run the same pieces.
            fun checkForUpdate() {
                // The task receives the update and dialog-flag states and runs in the activity
                // scope.
                activity.lifecycleScope.launch {
                    CheckForUpdateTask(activity, appUpdateState, showUpdateDialogState)()
                }
            }

            fun deleteSubscription() {
                activity.lifecycleScope.launch {
                    // The task receives the URL, data, selection, status and connected states, so
                    // it can reset all of them.
                    ClearSessionTask(
                        activity,
                        subscriptionUrlState,
                        overviewState,
                        profilesState,
                        serversState,
                        selectedServerIdState,
                        statusState,
                        vpnConnectedState,
                    )()
                }
            }

            fun pairAccount() {
                // The status is cleared before the task starts, so an earlier message does not
                // stay on screen during pairing.
                status = ""
                activity.lifecycleScope.launch {
                    CreateTvPairingTask(activity, pairingCodeState, showPairingState, statusState)()
                }
            }

            fun requestVpnPermissionAndStart() {
                // The saved selection is used when it matches a loaded profile; otherwise the
                // first profile is used. For example, with a selectedServerId of "" or an id from
                // an older subscription, the first profile is chosen.
                val profile = profiles.firstOrNull { it.id == selectedServerId }
                    ?: profiles.firstOrNull()

                // With no profiles loaded, the function only sets a message; loading is never set
                // to true, so nothing needs resetting.
                if (profile == null) {
                    status = "Сначала загрузите подписку в настройках"
                    return
                }

                // The id comes from the chosen profile, so after a fallback it can differ from
                // selectedServerId.
                val serverId = profile.id
                loading = true
                status = ""

                activity.lifecycleScope.launch {
                    try {
                        // Config generation runs on Dispatchers.IO, off the main thread, and the
                        // coroutine resumes on the main dispatcher afterwards.
                        val config = withContext(Dispatchers.IO) {
                            generateVpnConfig(selectedVpnCore, profile)
                        }
                        val allowedApps = loadAllowedApps(activity)
                        // VpnService.prepare returns an intent when the user still has to grant
                        // VPN consent, and null when this app is already prepared.
                        val prepareIntent = VpnService.prepare(activity)

                        // The request is stored in the pending fields, and the consent result
                        // callback finishes it. The finally block still clears loading as soon as
                        // the dialog is launched, not when the user answers.
                        if (prepareIntent != null) {
                            pendingVpnConfig = config
                            pendingAllowedApps = allowedApps
                            pendingServerId = serverId
                            pendingVpnCore = selectedVpnCore
                            onVpnPermissionGranted = { vpnConnected = true }
                            vpnPermissionLauncher.launch(prepareIntent)
                        } else {
                            // The flag is set to connected as soon as the start is sent; later
                            // state events replace it with the reported state.
                            startJarviceVpn(config, allowedApps, serverId, selectedVpnCore)
                            vpnConnected = true
                        }
                    } catch (e: Exception) {
                        // Any exception, from config generation, app loading or the service start,
                        // ends up as the status text. A null message clears the status.
                        status = e.message.orEmpty()
                    } finally {
                        loading = false
                    }
                }
            }

            // State events replace the optimistic UI state with the reported one, except while a
            // manual stop is in flight.
            LaunchedEffect("vpn-state") {
                // The constant key starts the collector once per composition. collect never
                // completes, so the collector runs until the UI leaves composition, with
                // VpnStateCollector used as the FlowCollector.
                vpnStateEvents.collect(
                    VpnStateCollector(
                        activity,
                        vpnOperationInProgressState,
                        vpnConnectedState,
                        selectedServerIdState,
                    ),
                )
            }

            LaunchedEffect("tv-apps") {
                // The constant key loads the installed apps and the saved selection once per
                // composition.
                LoadInstalledAppsAndSelection(activity, installedAppsState, selectedPackagesState).invoke()
            }

            LaunchedEffect(Unit) {
                // Each setting is read once through first(), so later writes made outside this
                // screen are not picked up here.
                val uiSettingsStore = UiSettingsStore(applicationContext)
                selectedVpnCore = uiSettingsStore.vpnCoreFlow.first()
                tvAutoStartEnabled = uiSettingsStore.tvAutoStartFlow.first()
                selectedServerId = serverSelectionStore.selectedServerIdFlow.first()

                // A valid jarvice link in the launch intent takes priority over the stored URL. A
                // missing link, a link that is not jarvice, or one that fails normalization falls
                // back to the stored URL.
                val initialUrl = parseSubscriptionIntent(intent) ?: store.subscriptionUrlFlow.first()
                if (!initialUrl.isNullOrBlank()) {
                    // Assigning the URL also restarts the two effects keyed by subscriptionUrl.
                    subscriptionUrl = initialUrl
                    loadSubscription(initialUrl)
                }

                // A failed update check is ignored; the dialog only appears when an update with a
                // versionCode above 1 is returned.
                val update = UpdateApi.check()
                // The version comparison uses a fixed value of 1, not a version read from the
                // installed package.
                if (update != null && update.versionCode > 1) {
                    appUpdate = update
                    showUpdateDialog = true
                }
            }

            // The key is the URL, so every URL change cancels this collector and starts a new one.
            // A URL emitted in the gap between them is dropped. Setting subscriptionUrl inside the
            // loop restarts this effect; the load survives because it runs in lifecycleScope.
            LaunchedEffect(subscriptionUrl) {
                incomingSubscriptionUrls.collect { url ->
                    if (isValidSubscriptionUrl(url)) {
                        subscriptionUrl = url
                        loadSubscription(url)
                    } else {
                        status = "Некорректная ссылка подписки Jarvice"
                    }
                }
            }

            // Reloads the subscription every 4 hours; restarted whenever the URL changes.
            LaunchedEffect(subscriptionUrl) {
                subscriptionRefreshLoop(
                    subscriptionUrlState,
                    activity,
                    statusState,
                    loadingState,
                    overviewState,
                    profilesState,
                    serversState,
                    selectedServerIdState,
                    lastSyncTextState,
                )
            }

            // The dialog needs both the flag and a non-null update; dismissing it clears only the
            // flag and keeps the update.
            if (showUpdateDialog && appUpdate != null) {
                AlertDialog(
                    onDismissRequest = { showUpdateDialog = false },
                    title = { Text("Доступно обновление") },
                    text = {
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(appUpdate?.message ?: "")
                            // The progress bar and the figures appear only while a download is
                            // running.
                            if (isDownloading) {
                                Spacer(Modifier.height(16.dp))
                                LinearProgressIndicator(
                                    progress = { downloadProgress },
                                    modifier = Modifier.fillMaxWidth().height(8.dp)
                                )
                                Spacer(Modifier.height(8.dp))
                                // With a known total, a progress of 0.456, 12.34 MB downloaded and
                                // 27.0 MB in total shows as "45% · 12.3 / 27.0 MB". toInt
                                // truncates 45.6 to 45, and "%.1f" uses the default locale's
                                // decimal separator. Without a total, only "45%" is shown.
                                Text(
                                    text = if (totalMb > 0)
                                        "${((downloadProgress * 100).toInt())}% · ${"%.1f".format(downloadedMb)} / ${"%.1f".format(totalMb)} MB"
                                    else
                                        "${((downloadProgress * 100).toInt())}%",
                                )
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                activity.lifecycleScope.launch {
                                    // The button is also disabled while a download runs; this
                                    // check catches a tap that lands before recomposition disables
                                    // it.
                                    if (isDownloading) return@launch

                                    try {
                                        // Download failures are swallowed here, and the finally
                                        // block re-enables the button so the user can try again.
                                        updateDownloadRoutine(
                                            activity,
                                            isDownloadingState,
                                            downloadProgressState,
                                            downloadedMbState,
                                            totalMbState,
                                            appUpdateState,
                                        )
                                    } catch (_: Exception) {
                                    } finally {
                                        isDownloading = false
                                    }
                                }
                            },
                            enabled = !isDownloading,
                        ) {
                            Text(
                                if (isDownloading) "Загрузка..." else "Скачать",
                            )
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) {
                            Text("Позже")
                        }
                    },
                )
            }

            when {
                // The first true flag wins, in this order: apps, settings, servers, then the main
                // screen. If both showTvApps and showTvSettings are true, the apps screen is
                // shown.
                showTvApps -> TvAppsScreen(
                    installedApps,
                    selectedPackages,
                    { pkg ->
                        val newSelected = if (pkg in selectedPackages) {
                            selectedPackages - pkg
                        } else {
                            selectedPackages + pkg
                        }
                        selectedPackages = newSelected
                        activity.lifecycleScope.launch {
                            // Saving runs in the background after the state has already changed,
                            // so the screen does not wait for storage.
                            SaveSelectedAppsTask(activity, newSelected)()
                        }
                    },
                    { showTvApps = false },
                )

                showTvSettings -> TvSettingsScreen(
                    selectedVpnCore,
                    tvAutoStartEnabled,
                    { core ->
                        selectedVpnCore = core
                        activity.lifecycleScope.launch {
                            SaveVpnCoreTask(activity, core)()
                        }
                    },
                    { enabled ->
                        tvAutoStartEnabled = enabled
                        activity.lifecycleScope.launch {
                            SaveTvAutoStartTask(activity, enabled)()
                        }
                    },
                    {
                        // Each settings action closes the settings screen before it runs, so its
                        // result, such as the update dialog or the pairing overlay, appears over
                        // the main screen.
                        showTvSettings = false
                        checkForUpdate()
                    },
                    {
                        showTvSettings = false
                        deleteSubscription()
                    },
                    {
                        showTvSettings = false
                        pairAccount()
                    },
                    { showTvSettings = false },
                )

                showTvServers -> TvServersScreen(
                    servers,
                    selectedServerId,
                    { serverId ->
                        selectedServerId = serverId
                        activity.lifecycleScope.launch {
                            SaveSelectedServerTask(activity, serverId)()
                        }
                    },
                    { showTvServers = false },
                )

                else -> TvMainScreen(
                    subscriptionUrl,
                    overview,
                    servers,
                    loading,
                    status,
                    lastSyncText,
                    vpnConnected,
                    selectedServerId,
                    { serverId ->
                        selectedServerId = serverId
                        activity.lifecycleScope.launch {
                            SaveSelectedServerTask(activity, serverId)()
                        }
                    },
                    { loadSubscription(subscriptionUrl) },
                    {
                        // Clearing the flag lets the resume check and the state events update the
                        // connected flag again. A re-read still pending from an earlier stop will
                        // still run and overwrite the flag.
                        vpnOperationInProgress = false
                        requestVpnPermissionAndStart()
                    },
                    {
                        // The stop order is: block re-reads, show disconnected, save disconnected,
                        // send stop to both services, then reset the proxy. Saving first means any
                        // re-read that runs gets false from the store.
                        vpnOperationInProgress = true
                        vpnConnected = false
                        activity.vpnStateStore.saveDisconnected()
                        stopJarviceVpn()
                        resetSystemProxyAfterVpnStop()
                        // Re-read the real state once the services had time to stop
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                // After 1800 ms the flag is set from the store or from any VPN
                                // network that still exists, and re-reads are unblocked again.
                                vpnOperationInProgress = false
                                vpnConnected =
                                    activity.vpnStateStore.isConnected() ||
                                            activity.isJarviceVpnActive()
                            },
                            1800,
                        )
                    },
                    { activity.refreshServerPings(profilesState, statusState, serversState) },
                    {
                        checkForUpdate()
                    },
                    {
                        deleteSubscription()
                    },
                    {
                        pairAccount()
                    },
                    {
                        // The servers screen opens before the profile check, so with no profiles
                        // it opens with an empty list and a status message.
                        showTvServers = true
                        activity.lifecycleScope.launch {
                            // `profiles` is the value captured at composition, which is the list
                            // that was current when the button was shown.
                            if (profiles.isEmpty()) {
                                status = "Сначала загрузите подписку"
                                return@launch
                            }
                            // The server list is rebuilt from the loaded profiles each time the
                            // screen opens, and its pings are measured again.
                            servers = profiles.toServerInfos()
                            activity.refreshPingsAfterDelay(profilesState, statusState, serversState)
                        }
                    },
                    { showTvApps = true },
                    { showTvSettings = true },
                )
            }

            // The pairing overlay is drawn after the screen chosen by `when`, so it sits on top of
            // whichever screen is showing.
            if (showPairing) {
                TvPairingScreen(
                    pairingCode,
                    { showPairing = false },
                )
            }

            LaunchedEffect(showPairing, pairingCode) {
                // Because the effect is keyed on both values, hiding the overlay or getting a new
                // code cancels the running poll coroutine. A blank code or a hidden overlay
                // returns without polling.
                if (!showPairing || pairingCode.isBlank()) return@LaunchedEffect

                // Poll until the phone side has bound a subscription to the code
                TvPairingPoller(
                    activity,
                    showPairingState,
                    pairingCodeState,
                    subscriptionUrlState,
                    statusState,
                    loadingState,
                    overviewState,
                    profilesState,
                    serversState,
                    selectedServerIdState,
                    lastSyncTextState,
                ).invoke()
            }

            if (showQrScanner) {
                // The scanner closes before the scanned value is handled. A value that does not
                // normalize to an allowed subscription URL only sets a message.
                QrScannerScreen(
                    { rawValue ->
                        showQrScanner = false
                        val normalizedUrl = normalizeSubscriptionUrl(rawValue)
                        if (!normalizedUrl.isNullOrBlank()) {
                            subscriptionUrl = normalizedUrl
                            loadSubscription(normalizedUrl)
                        } else {
                            status = "В QR-коде нет корректной ссылки подписки Jarvice"
                        }
                    },
                    { showQrScanner = false },
                )
            }
        }
    }

    internal fun refreshServerPings(
        profiles: MutableState<List<ConnectionProfile>>,
        error: MutableState<String>,
        servers: MutableState<List<ServerInfo>>,
    ) {
        // A snapshot of the profiles is pinged, so profiles loaded while the pings run are not
        // included in this round.
        val currentProfiles = profiles.value
        if (currentProfiles.isEmpty()) {
            error.value = "Сначала загрузите подписку"
            return
        }

        // Each listed server shows the checking placeholder at once, before any ping starts.
        servers.value = servers.value.map { it.copy(ping = "Проверка...") }

        // Each profile is pinged in its own child coroutine
        lifecycleScope.launch {
            currentProfiles.forEach { profile ->
                launch {
                    // Several ping coroutines update `servers` concurrently. Each one reads and
                    // replaces the list after the ping has returned to the lifecycle scope's main
                    // dispatcher, so the replacements run one at a time and no result overwrites
                    // another. Only the entry whose id matches the pinged profile changes.
                    pingAndUpdateServer(profile, servers)
                }
            }
        }
    }

    /**
     * A URL that fails normalization sets an error and leaves every other state, including
     * loading, as it was.
     */
    internal suspend fun loadSubscription(
        url: String,
        error: MutableState<String>,
        loading: MutableState<Boolean>,
        overview: MutableState<SubscriptionOverview?>,
        profiles: MutableState<List<ConnectionProfile>>,
        servers: MutableState<List<ServerInfo>>,
        selectedServerId: MutableState<String>,
        lastSyncText: MutableState<String>,
    ) {
        val normalizedUrl = normalizeSubscriptionUrl(url)

        if (normalizedUrl.isNullOrBlank()) {
            error.value = "Некорректная ссылка подписки Jarvice"
            return
        }

        loading.value = true
        error.value = ""
        // The old overview, profiles and servers are cleared before the request, so no stale data
        // is on screen while the new subscription loads.
        overview.value = null
        profiles.value = emptyList()
        servers.value = emptyList()

        // The named arguments resolve to the top-level loadSubscription, which receives the
        // activity scope and the normalized URL.
        loadSubscription(
            scope = lifecycleScope,
            normalizedUrl = normalizedUrl,
            profilesState = profiles,
            serversState = servers,
            selectedServerIdState = selectedServerId,
            errorState = error,
            overviewState = overview,
            lastSyncTextState = lastSyncText,
            loadingState = loading,
        )
    }

    override fun onStart() {
        super.onStart()

        // The receiver is active only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are missed.
        registerVpnStateReceiver()

        // Emitting the stored state here picks up any change missed while stopped. The
        // isInitialized check keeps the read from throwing.
        if (::vpnStateStore.isInitialized) {
            vpnStateEvents.tryEmit(vpnStateStore.isConnected())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of `intent` see this intent. The startup effect does not run
        // again, so the link reaches the UI through the shared flow.
        setIntent(intent)

        // A link that does not parse is passed on as it came, so the collector reports it.
        (parseSubscriptionIntent(intent) ?: intent.dataString)?.let { url ->
            incomingSubscriptionUrls.tryEmit(url)
        }
    }

    override fun onStop() {
        // The receiver is unregistered before super.onStop, mirroring the order in onStart.
        unregisterVpnStateReceiver()
        super.onStop()
    }

    private fun registerVpnStateReceiver() {
        if (vpnStateReceiverRegistered) return

        val filter = IntentFilter("com.example.jarvice.vpn.STATE_CHANGED")

        // On API 33 and higher, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the
        // receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                vpnStateReceiver,
                filter,
                RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(vpnStateReceiver, filter)
        }

        vpnStateReceiverRegistered = true
    }

    private fun unregisterVpnStateReceiver() {
        if (!vpnStateReceiverRegistered) return

        // Any exception from unregistering is ignored, and the flag is reset either way, so the
        // next onStart registers again.
        try {
            unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {
        }

        vpnStateReceiverRegistered = false
    }

    internal fun startJarviceVpn(
        config: String,
        allowedApps: ArrayList<String>,
        serverId: String,
        core: String,
    ) {
        Log.d("JarviceVPN", "startJarviceVpn core=$core")

        // Only an exact CORE_MIHOMO match goes to MihomoVpnService, with plain "config" and
        // "allowed_apps" extras and no action; serverId is not passed on that path. Every other
        // core value goes to JarviceVpnService with the START action.
        if (core == UiSettingsStore.CORE_MIHOMO) {
            Log.e("JarviceVPN", "Mihomo core selected, starting service")
            Log.e("JarviceMihomoConfig", "mihomo config generated, length=${config.length}")

            val intent = Intent(this, MihomoVpnService::class.java).apply {
                putExtra("config", config)
                putStringArrayListExtra("allowed_apps", allowedApps)
            }
            startService(intent)
            return
        }

        val intent = Intent(this, JarviceVpnService::class.java).apply {
            action = "com.example.jarvice.vpn.START"
            putExtra("com.example.jarvice.vpn.EXTRA_CONFIG", config)
            putExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID", serverId)
            putStringArrayListExtra(
                "com.example.jarvice.vpn.EXTRA_ALLOWED_APPS",
                allowedApps,
            )
        }
        startService(intent)
    }

    /**
     * Stop actions go to both services whatever core is running. startService creates a service
     * that is not running in order to deliver the action. Each call has its own try, so a failure
     * in the first still lets the second run.
     */
    internal fun stopJarviceVpn() {
        try {
            val mihomoIntent = Intent(this, MihomoVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.MIHOMO_STOP"
            }

            startService(mihomoIntent)

            Log.e("JarviceVPN", "mihomo ACTION_STOP requested")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "failed to send mihomo ACTION_STOP", e)
        }

        try {
            val intent = Intent(this, JarviceVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.STOP"
            }

            startService(intent)

            Log.e("JarviceVPN", "sing-box ACTION_STOP requested")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "failed to send sing-box ACTION_STOP", e)
        }
    }

    /**
     * This writes three Settings.Global keys. Writing global settings needs WRITE_SECURE_SETTINGS,
     * and without it the call throws SecurityException, which is logged and ignored.
     */
    private fun resetSystemProxyAfterVpnStop() {
        try {
            android.provider.Settings.Global.putString(
                contentResolver,
                "http_proxy",
                ":0",
            )

            android.provider.Settings.Global.putString(
                contentResolver,
                "global_http_proxy_host",
                "",
            )

            android.provider.Settings.Global.putString(
                contentResolver,
                "global_http_proxy_port",
                "",
            )

            Log.e("JarviceVPN", "system proxy reset requested")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "failed to reset system proxy", e)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val permission = Manifest.permission.POST_NOTIFICATIONS

        if (
            checkSelfPermission(permission) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(permission)
        }
    }

    internal fun parseSubscriptionIntent(
        intent: Intent?,
    ): String? {
        // Each check returns null on failure: no data, a scheme other than the exact lowercase
        // "jarvice", or a host other than "add" or "subscription".
        val uri = intent?.data ?: return null

        Log.d("JarviceDeepLink", "Intent data: $uri")

        val scheme = uri.scheme ?: return null
        if (scheme != "jarvice") return null

        val host = uri.host ?: return null
        if (host != "add" && host != "subscription") return null

        // The query parameters are tried in the order url, subscription_url, link, and the first
        // one that is present is used. A present but blank value such as "url=" stops the search
        // and skips to the path forms. A non-blank value that fails normalization returns null
        // without trying those forms.
        val queryUrl =
            uri.getQueryParameter("url")
                ?: uri.getQueryParameter("subscription_url")
                ?: uri.getQueryParameter("link")

        if (!queryUrl.isNullOrBlank()) {
            return normalizeSubscriptionUrl(queryUrl)
        }

        val fullUrl = uri.toString()

        val encodedUrl = fullUrl
            .removePrefix("jarvice://add/")
            .removePrefix("jarvice://subscription/")
            .trim()

        if (encodedUrl.startsWith("https://")) {
            return normalizeSubscriptionUrl(encodedUrl)
        }

        val token = uri.pathSegments
            .firstOrNull()
            ?.trim()
            .orEmpty()

        if (
            token.matches(
                Regex("^[A-Za-z0-9_-]{8,128}$"),
            )
        ) {
            return "https://links-b.example/$token"
        }

        return null
    }

    internal fun normalizeSubscriptionUrl(
        rawValue: String?,
    ): String? {
        // A null input trims to "" and is rejected like blank text.
        val trimmed = rawValue?.trim().orEmpty()

        if (trimmed.isBlank()) {
            return null
        }

        // Uri.parse is wrapped in runCatching, so any exception it throws becomes null.
        val uri = runCatching {
            Uri.parse(trimmed)
        }.getOrNull() ?: return null

        val scheme =
            uri.scheme
                ?.lowercase()
                .orEmpty()

        val host =
            uri.host
                ?.lowercase()
                .orEmpty()

        if (scheme != "https") {
            return null
        }

        val allowedHosts = setOf(
            "links-a.example",
            "links-b.example",
            "links-c.example",
            "links-d.example",
        )

        if (host !in allowedHosts) {
            return null
        }

        // Only the first path segment counts, and it must be 8 to 128 characters from letters,
        // digits, underscore and hyphen.
        val token =
            uri.pathSegments
                .firstOrNull()
                ?.trim()
                .orEmpty()

        if (
            !token.matches(
                Regex("^[A-Za-z0-9_-]{8,128}$"),
            )
        ) {
            return null
        }

        return "https://$host/$token"
    }

    private fun isValidSubscriptionUrl(
        rawValue: String,
    ): Boolean {
        // A URL is valid exactly when normalization returns a non-null result.
        return normalizeSubscriptionUrl(rawValue) != null
    }

    internal fun isJarviceVpnActive(): Boolean {
        val connectivityManager =
            getSystemService(
                ConnectivityManager::class.java,
            )

        // Any network with VPN transport counts, whichever app owns it. The non-null assertion
        // throws if the system service is unavailable.
        return connectivityManager!!.allNetworks.any { network ->
            val capabilities =
                connectivityManager.getNetworkCapabilities(network)

            capabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN,
            ) == true
        }
    }

    /**
     * The code is 8 characters drawn from a 32-character alphabet without I, O, 0 or 1, which
     * gives 32^8 = 2^40, about 1.1 trillion, possible codes. SecureRandom is adapted as the Kotlin
     * Random source.
     */
    internal fun generateTvPairingCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom().asKotlinRandom()

        return (1..8)
            .map {
                chars.random(random)
            }
            .joinToString("")
    }

    /** One-line accessors of the Compose states, for the pieces that take them. */
    companion object {
        fun setTvVpnCore(state: MutableState<String>, value: String) { state.value = value }
        fun setTvAutoStartEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setAvailableUpdate(state: MutableState<AppUpdate?>, value: AppUpdate?) { state.value = value }
        fun getAvailableUpdate(state: MutableState<AppUpdate?>): AppUpdate? = state.value
        fun setShowUpdateDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setSubscriptionUrl(state: MutableState<String>, value: String) { state.value = value }
        fun getSubscriptionUrl(state: MutableState<String>): String = state.value
        fun setOverview(state: MutableState<SubscriptionOverview?>, value: SubscriptionOverview?) { state.value = value }
        fun setProfiles(state: MutableState<List<ConnectionProfile>>, value: List<ConnectionProfile>) { state.value = value }
        fun setServers(state: MutableState<List<ServerInfo>>, value: List<ServerInfo>) { state.value = value }
        fun getServers(state: MutableState<List<ServerInfo>>): List<ServerInfo> = state.value
        fun setSelectedServerId(state: MutableState<String>, value: String) { state.value = value }
        fun setError(state: MutableState<String>, value: String) { state.value = value }
        fun setVpnConnected(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        /**
         * Returns whatever Boolean state it is given; its name does not limit which flag a caller
         * passes in.
         */
        fun isManualDisconnectInProgress(state: MutableState<Boolean>): Boolean = state.value
        fun setDownloadingUpdate(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        /**
         * Writes through floatValue, the primitive setter of MutableFloatState.
         */
        fun setUpdateProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
        fun setUpdateDownloadedMb(state: MutableState<Double>, value: Double) { state.value = value }
        fun setUpdateTotalMb(state: MutableState<Double>, value: Double) { state.value = value }
        fun setTvPairingCode(state: MutableState<String>, value: String) { state.value = value }
        fun setShowTvPairing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        /**
         * Forwards to the member loadSubscription with targetUrl moved from the last parameter to
         * the first, so the same normalization and state reset apply.
         */
        suspend fun loadSubscription(
            activity: MainActivity,
            error: MutableState<String>,
            loading: MutableState<Boolean>,
            overview: MutableState<SubscriptionOverview?>,
            profiles: MutableState<List<ConnectionProfile>>,
            servers: MutableState<List<ServerInfo>>,
            selectedServerId: MutableState<String>,
            lastSyncText: MutableState<String>,
            targetUrl: String,
        ) = activity.loadSubscription(
            targetUrl, error, loading, overview, profiles, servers, selectedServerId, lastSyncText,
        )
    }
}
