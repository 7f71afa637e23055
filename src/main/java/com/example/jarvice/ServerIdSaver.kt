/*
 * Persists a chosen server id through the activity's serverSelectionStore.
 */
package com.example.jarvice

private suspend fun MainActivity.saveServerId(id: String) {
    serverSelectionStore.saveSelectedServerId(id)
}
