/*
 * Collects a stream of nullable subscription URLs. The activity normalizes each value, and a
 * non-blank result is stored in the URL state and passed, with every shared subscription state, to
 * the activity's loader.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

import kotlinx.coroutines.flow.FlowCollector

class SubscriptionUrlCollector(
    private val activity: MainActivity,
    private val subscriptionUrl: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val overview: MutableState<SubscriptionOverview?>,
    private val profiles: MutableState<List<ConnectionProfile>>,
    private val servers: MutableState<List<ServerInfo>>,
    private val selectedServerId: MutableState<String>,
    private val lastSyncText: MutableState<String>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val normalized = activity.normalizeSubscriptionUrl(value)
        // Null or blank input, and anything the normalizer turns into null or blank, is dropped
        // without touching any state.
        if (!normalized.isNullOrBlank()) {
            // The URL state is set before loading starts, so it already shows the normalized link
            // while loadSubscription runs. emit does not return until that call does, so the next
            // upstream value waits.
            subscriptionUrl.value = normalized
            activity.loadSubscription(
                url = normalized,
                error = error,
                loading = loading,
                overview = overview,
                profiles = profiles,
                servers = servers,
                selectedServerId = selectedServerId,
                lastSyncText = lastSyncText
            )
        }
    }
}
