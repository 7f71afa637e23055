/*
 * Fills the Compose state with the apps installed on the device and the saved VPN app selection,
 * making sure a default selection exists before the stored set is read.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.apps.ApplicationsRepository
import com.example.jarvice.apps.InstalledAppInfo

import kotlinx.coroutines.flow.first

class LoadInstalledAppsAndSelection(
    private val activity: MainActivity,
    private val installedApps: MutableState<List<InstalledAppInfo>>,
    private val selectedVpnApps: MutableState<Set<String>>
) {
    suspend fun invoke() {
        val selectionStore = activity.appSelectionStore
        selectionStore.ensureDefaultSelection()
        val repository = ApplicationsRepository(activity.applicationContext)
        installedApps.value = repository.getInstalledApps()
        // first() takes only the set stored right now and stops collecting, so later selection
        // changes do not reach this state.
        selectedVpnApps.value = selectionStore.selectedAppsFlow.first()
    }
}
