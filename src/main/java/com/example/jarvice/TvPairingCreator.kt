/*
 * Registers a freshly generated TV pairing code and, on success, shows it; failures go to the
 * error state.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.tv.TvPairingApi

private suspend fun MainActivity.createTvPairing(
    tvPairingCode: MutableState<String>,
    showTvPairing: MutableState<Boolean>,
    error: MutableState<String>
) {
    val code = generateTvPairingCode()
    try {
        // The code is published only when createPair returns true.
        if (TvPairingApi.createPair(code)) {
            tvPairingCode.value = code
            showTvPairing.value = true
        } else {
            error.value = "Не удалось создать QR-привязку"
        }
    } catch (e: Exception) {
        // Uses the exception message, or fixed text when it is null.
        error.value = e.message ?: "Ошибка QR-привязки"
    }
}
