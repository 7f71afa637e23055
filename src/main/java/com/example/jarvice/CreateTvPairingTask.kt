/*
 * Generates a pairing code and registers it with the TV pairing service. On success it stores the
 * code and opens the pairing view. A refusal or any exception is reported through the error state
 * instead.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.tv.TvPairingApi

class CreateTvPairingTask(
    private val activity: MainActivity,
    private val tvPairingCodeState: MutableState<String>,
    private val showTvPairingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) {
    suspend operator fun invoke() {
        val code = activity.generateTvPairingCode()
        try {
            if (TvPairingApi.createPair(code)) {
                MainActivity.setTvPairingCode(tvPairingCodeState, code)
                MainActivity.setShowTvPairing(showTvPairingState, true)
            } else {
                MainActivity.setError(errorState, "Не удалось создать QR-привязку")
            }
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            MainActivity.setError(errorState, e.message ?: "Ошибка QR-привязки")
        }
    }
}
