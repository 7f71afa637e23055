/*
 * Asks the update service for a newer build. If it returns one with versionCode above 1, the task
 * stores it and raises the update-dialog flag in the given Compose states. Otherwise it shows a
 * short toast on the activity.
 */
package com.example.jarvice

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi

class CheckForUpdateTask(
    private val activity: MainActivity,
    private val availableUpdateState: MutableState<AppUpdate?>,
    private val showUpdateDialogState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val update = UpdateApi.check()
        if (update != null && update.versionCode > 1) {
            MainActivity.setAvailableUpdate(availableUpdateState, update)
            MainActivity.setShowUpdateDialog(showUpdateDialogState, true)
        } else {
            Toast.makeText(activity, "У вас установлена последняя версия", Toast.LENGTH_SHORT).show()
        }
    }
}
