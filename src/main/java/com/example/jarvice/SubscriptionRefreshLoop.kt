/*
 * Reloads the subscription on a fixed interval for as long as a subscription URL is set, and
 * returns once it is blank.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.delay

internal suspend fun subscriptionRefreshLoop(
    subscriptionUrl: MutableState<String>,
    activity: MainActivity,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    lastSyncText: MutableState<String>
) {
    // 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours.
    val refreshIntervalMs = 4 * 60 * 60 * 1000L
    if (MainActivity.getSubscriptionUrl(subscriptionUrl).isBlank()) return
    // The first reload comes one full interval after the start, not immediately.
    delay(refreshIntervalMs)
    while (true) {
        // The URL is read again on each pass, so a changed URL is used. Only the trimmed copy is
        // passed on.
        val target = MainActivity.getSubscriptionUrl(subscriptionUrl).trim()
        if (target.isNotBlank()) {
            MainActivity.loadSubscription(
                activity = activity,
                error = error,
                loading = loading,
                overview = overview,
                profiles = profiles,
                servers = servers,
                selectedServerId = selectedServerId,
                lastSyncText = lastSyncText,
                targetUrl = target
            )
        }
        // Checking again after the load means a cleared URL ends the loop without another
        // four-hour wait.
        if (MainActivity.getSubscriptionUrl(subscriptionUrl).isBlank()) return
        delay(refreshIntervalMs)
    }
}
