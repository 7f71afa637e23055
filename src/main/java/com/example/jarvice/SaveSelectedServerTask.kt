/*
 * Persists the given server id through the activity's server selection store.
 */
package com.example.jarvice

class SaveSelectedServerTask(
    private val activity: MainActivity,
    private val serverId: String
) {
    suspend operator fun invoke() {
        activity.serverSelectionStore.saveSelectedServerId(serverId)
    }
}
