/*
 * Stores the chosen VPN core through a fresh UiSettingsStore on the application context.
 */
package com.example.jarvice

import com.example.jarvice.settings.UiSettingsStore

class SaveVpnCoreTask(
    private val activity: MainActivity,
    private val core: String
) {
    suspend operator fun invoke() {
        UiSettingsStore(activity.applicationContext).saveVpnCore(core)
    }
}
