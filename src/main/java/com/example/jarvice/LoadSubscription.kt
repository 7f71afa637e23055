/*
 * Loads a subscription's profiles and overview into Compose state holders, then starts one ping
 * coroutine per profile in the caller's scope. Each profile becomes a ServerInfo row with the same
 * id, and ping results later find their row by that id. The chosen server id goes both into state
 * and into serverSelectionStore. The ping coroutines are not awaited, so they keep updating
 * serversState after this function returns.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Saves the URL and registers the device before fetching, so the URL stays stored even if a later
 * call fails. Any exception but cancellation goes to errorState, and loadingState is cleared on
 * every path.
 */
internal suspend fun MainActivity.loadSubscription(
    scope: CoroutineScope,
    normalizedUrl: String,
    profilesState: MutableState<List<ConnectionProfile>>,
    serversState: MutableState<List<ServerInfo>>,
    selectedServerIdState: MutableState<String>,
    errorState: MutableState<String>,
    overviewState: MutableState<SubscriptionOverview?>,
    lastSyncTextState: MutableState<String>,
    loadingState: MutableState<Boolean>
) {
    try {
        store.saveSubscriptionUrl(normalizedUrl)
        api.registerDevice(normalizedUrl)

        val loadedProfiles: List<ConnectionProfile> = api.fetchProfiles(normalizedUrl)
        profilesState.value = loadedProfiles
        serversState.value = loadedProfiles.map {
            ServerInfo(
                id = it.id,
                name = it.name,
                flag = it.flag,
                ping = it.ping
            )
        }

        // Prefer the persisted selection, then the current one, then the first profile
        val persistedSelected = serverSelectionStore.selectedServerIdFlow.first()
        // Example: persisted "b" is not among the loaded ids [a, c] and the current state is "c",
        // so "c" is chosen; if neither matches, "a" is chosen; with no profiles the result is "".
        val effectiveSelected = when {
            persistedSelected.isNotBlank() && loadedProfiles.any { it.id == persistedSelected } -> persistedSelected
            selectedServerIdState.value.isNotBlank() && loadedProfiles.any { it.id == selectedServerIdState.value } -> selectedServerIdState.value
            loadedProfiles.isNotEmpty() -> loadedProfiles.first().id
            else -> ""
        }
        selectedServerIdState.value = effectiveSelected
        // A blank id is not saved, so an empty subscription leaves the stored selection unchanged.
        if (effectiveSelected.isNotBlank()) {
            serverSelectionStore.saveSelectedServerId(effectiveSelected)
        }

        // This is set before fetching the overview, so it shows unless fetchOverview throws, in
        // which case that exception's message replaces it.
        if (loadedProfiles.isEmpty()) {
            errorState.value = "В подписке нет серверов"
        }

        val loadedOverview: SubscriptionOverview = api.fetchOverview(normalizedUrl)
        overviewState.value = loadedOverview
        lastSyncTextState.value = "Данные подписки обновлены"

        // Each ping runs on its own, so results arrive in any order, possibly after loadingState
        // is cleared.
        loadedProfiles.forEach { profile ->
            scope.launch {
                pingAndUpdateServer(profile, serversState)
            }
        }
        if (selectedServerIdState.value.isBlank() && loadedProfiles.isNotEmpty()) {
            selectedServerIdState.value = loadedProfiles.first().id
        }
        if (loadedProfiles.isEmpty()) {
            errorState.value = "В подписке нет серверов"
        }
    } catch (e: Exception) {
        // Rethrowing lets cancellation stop the coroutine instead of showing up as an error
        // message.
        if (e is CancellationException) throw e
        errorState.value = e.message ?: e.toString()
        lastSyncTextState.value = "Не удалось обновить подписку"
    } finally {
        loadingState.value = false
    }
}
