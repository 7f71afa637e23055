package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.tv.TvPairingApi

class CreateTvPairingTask(
    private val activity: MainActivity,
    private val tvPairingCodeDelegate: MutableState<String>,
    private val showTvPairingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>
) {
    suspend operator fun invoke() {
        // The code is generated locally and shown only after the server accepts it.
        val code = activity.generateTvPairingCode()
        try {
            if (TvPairingApi.createPair(code)) {
                MainActivity.setTvPairingCode(tvPairingCodeDelegate, code)
                MainActivity.setShowTvPairing(showTvPairingDelegate, true)
            } else {
                MainActivity.setError(errorDelegate, "Не удалось создать QR-привязку")
            }
        } catch (e: Exception) {
            // A null exception message falls back to a generic QR pairing error.
            MainActivity.setError(errorDelegate, e.message ?: "Ошибка QR-привязки")
        }
    }
}
