/*
 * Persists the given set of selected apps through the activity's store.
 */
package com.example.jarvice

class SaveSelectedAppsTask(
    private val activity: MainActivity,
    private val next: Set<String>
) {
    suspend operator fun invoke() {
        activity.appSelectionStore.saveSelectedApps(next)
    }
}
