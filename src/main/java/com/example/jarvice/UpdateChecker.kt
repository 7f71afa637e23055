/*
 * Asks UpdateApi for an update, then opens the update dialog with it or shows a short toast saying
 * the app is current.
 */
package com.example.jarvice

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi

private suspend fun MainActivity.checkForUpdate(
    availableUpdate: MutableState<AppUpdate?>,
    showUpdateDialog: MutableState<Boolean>
) {
    val update = UpdateApi.check()
    // A null result and a versionCode of 1 or less both lead to the toast.
    if (update != null && update.versionCode > 1) {
        availableUpdate.value = update
        showUpdateDialog.value = true
    } else {
        Toast.makeText(
            this,
            "У вас установлена последняя версия",
            Toast.LENGTH_SHORT
        ).show()
    }
}
