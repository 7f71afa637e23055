/*
 * Writes the TV auto-start flag through a new UiSettingsStore built on the application context.
 */
package com.example.jarvice

import com.example.jarvice.settings.UiSettingsStore

class SaveTvAutoStartTask(
    private val activity: MainActivity,
    private val enabled: Boolean
) {
    suspend operator fun invoke() {
        UiSettingsStore(activity.applicationContext).saveTvAutoStart(enabled)
    }
}
