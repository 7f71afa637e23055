/*
 * Polls a TV pairing service while the pairing dialog is open. A ready status becomes a loaded
 * subscription and an expired status becomes an error. The loop re-reads the dialog flag and the
 * pairing code on every pass, so clearing either one elsewhere stops polling once the current wait
 * and request finish. On success the subscription is loaded through the activity with the same
 * shared states the URL collector uses, and then the dialog is closed.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.tv.TvPairingApi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class TvPairingPoller(
    private val activity: MainActivity,
    private val showTvPairing: MutableState<Boolean>,
    private val tvPairingCode: MutableState<String>,
    private val subscriptionUrl: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val overview: MutableState<SubscriptionOverview?>,
    private val profiles: MutableState<List<ConnectionProfile>>,
    private val servers: MutableState<List<ServerInfo>>,
    private val selectedServerId: MutableState<String>,
    private val lastSyncText: MutableState<String>
) {
    suspend fun invoke() {
        // Poll the pairing status every two seconds while the pairing dialog is open
        while (showTvPairing.value && tvPairingCode.value.isNotBlank()) {
            // The wait comes before each request, so the first status check happens two seconds
            // after polling starts.
            delay(2_000)
            try {
                val status = TvPairingApi.getStatus(tvPairingCode.value)
                // A ready status with a blank URL matches neither branch, so polling continues.
                if (status.status == "ready" && status.subscriptionUrl.isNotBlank()) {
                    val normalized = activity.normalizeSubscriptionUrl(status.subscriptionUrl)
                    if (!normalized.isNullOrBlank()) {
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
                        // These lines run after loadSubscription returns, so the fixed message
                        // overwrites whatever the loader wrote to lastSyncText.
                        showTvPairing.value = false
                        tvPairingCode.value = ""
                        lastSyncText.value = "Подписка добавлена через QR"
                    } else {
                        error.value = "Получена некорректная ссылка подписки"
                        // Only the flag is cleared here and the code is kept, but the false flag
                        // still ends the loop.
                        showTvPairing.value = false
                    }
                }
                // This is checked separately from ready. Clearing both the flag and the code ends
                // the loop.
                if (status.status == "expired") {
                    error.value = "QR-код истёк. Создайте новый."
                    showTvPairing.value = false
                    tvPairingCode.value = ""
                }
            } catch (e: Exception) {
                // Cancellation ends polling; other failures do not, and the next pass retries
                // after the same two-second wait.
                if (e is CancellationException) throw e
                // The message stays until something else overwrites it. A later successful pass
                // does not clear it.
                error.value = e.message ?: "Ошибка проверки QR-привязки"
            }
        }
    }
}
