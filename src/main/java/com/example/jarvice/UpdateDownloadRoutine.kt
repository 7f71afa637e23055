/*
 * Downloads the available update's APK while mirroring its progress into UI state. It then starts
 * installation if a file was returned.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateDownloader

internal suspend fun updateDownloadRoutine(
    activity: MainActivity,
    downloadingUpdate: MutableState<Boolean>,
    updateProgress: MutableFloatState,
    updateDownloadedMb: MutableState<Double>,
    updateTotalMb: MutableState<Double>,
    availableUpdate: MutableState<AppUpdate?>
) {
    // All progress fields reset to zero first, so values from an earlier download are not shown.
    MainActivity.setDownloadingUpdate(downloadingUpdate, true)
    MainActivity.setUpdateProgress(updateProgress, 0f)
    MainActivity.setUpdateDownloadedMb(updateDownloadedMb, 0.0)
    MainActivity.setUpdateTotalMb(updateTotalMb, 0.0)
    val url = MainActivity.getAvailableUpdate(availableUpdate)!!.apkUrl
    val apkFile = UpdateDownloader.downloadApk(activity, url) { progress, downloadedMb, totalMb ->
        MainActivity.setUpdateProgress(updateProgress, progress)
        MainActivity.setUpdateDownloadedMb(updateDownloadedMb, downloadedMb)
        MainActivity.setUpdateTotalMb(updateTotalMb, totalMb)
    }
    // The downloading flag is cleared whether or not a file came back. A null file skips
    // installation.
    MainActivity.setDownloadingUpdate(downloadingUpdate, false)
    if (apkFile != null) {
        UpdateDownloader.installApk(activity, apkFile)
    }
}
