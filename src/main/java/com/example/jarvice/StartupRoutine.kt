/*
 * Runs the app's startup sequence. It loads stored UI settings into state, checks for an app
 * update, and loads one subscription. The URL from the launching intent takes priority over the
 * saved URL, and only one of them is loaded. It then collects incoming subscription URLs. Collect
 * suspends until that flow completes, so any code placed after it would run only then.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi
import kotlinx.coroutines.flow.first

internal suspend fun startupRoutine(
    activity: MainActivity,
    tvVpnCore: MutableState<String>,
    tvAutoStartEnabled: MutableState<Boolean>,
    availableUpdate: MutableState<AppUpdate?>,
    showUpdateDialog: MutableState<Boolean>,
    subscriptionUrl: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    lastSyncText: MutableState<String>
) {
    val uiSettingsStore = UiSettingsStore(activity.applicationContext)
    // first() reads only the value stored right now, so later changes to these settings are not
    // picked up here.
    MainActivity.setTvVpnCore(tvVpnCore, uiSettingsStore.vpnCoreFlow.first())
    MainActivity.setTvAutoStartEnabled(tvAutoStartEnabled, uiSettingsStore.tvAutoStartFlow.first())

    val update = UpdateApi.check()
    // The dialog is shown only when the check returns an update with versionCode above 1. A null
    // result shows nothing.
    if (update != null && update.versionCode > 1) {
        MainActivity.setAvailableUpdate(availableUpdate, update)
        MainActivity.setShowUpdateDialog(showUpdateDialog, true)
    }

    // A null or blank URL from the intent falls through to the saved URL.
    val openUrl = activity.parseSubscriptionIntent(activity.intent)
    if (!openUrl.isNullOrBlank()) {
        MainActivity.setSubscriptionUrl(subscriptionUrl, openUrl)
        MainActivity.loadSubscription(
            activity = activity,
            error = error,
            loading = loading,
            overview = overview,
            profiles = profiles,
            servers = servers,
            selectedServerId = selectedServerId,
            lastSyncText = lastSyncText,
            targetUrl = openUrl
        )
    } else {
        // The saved URL is normalized first. If that gives null or blank, no subscription is
        // loaded at startup.
        val saved = activity.normalizeSubscriptionUrl(activity.store.subscriptionUrlFlow.first())
        if (!saved.isNullOrBlank()) {
            MainActivity.setSubscriptionUrl(subscriptionUrl, saved)
            MainActivity.loadSubscription(
                activity = activity,
                error = error,
                loading = loading,
                overview = overview,
                profiles = profiles,
                servers = servers,
                selectedServerId = selectedServerId,
                lastSyncText = lastSyncText,
                targetUrl = saved
            )
        }
    }

    // Each URL emitted later is handed to SubscriptionUrlCollector, which gets the same state
    // holders as the loads above.
    activity.incomingSubscriptionUrls.collect(
        SubscriptionUrlCollector(
            activity = activity,
            subscriptionUrl = subscriptionUrl,
            error = error,
            loading = loading,
            overview = overview,
            profiles = profiles,
            servers = servers,
            selectedServerId = selectedServerId,
            lastSyncText = lastSyncText
        )
    )
}
