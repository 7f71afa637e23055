/*
 * Lists launchable apps as candidates for VPN app selection. It asks the package manager for main
 * activities in both the phone and TV launcher categories, merges the results, drops this app, and
 * keeps the first match per package, along with that match's label.
 */
package com.example.jarvice.apps

import android.content.Context
import android.content.Intent

class ApplicationsRepository(private val context: Context) {
    /**
     * Apps with a launcher or leanback launcher activity, one entry per package, without this app.
     */
    fun getInstalledApps(): List<InstalledAppInfo> {
        val packageManager = context.packageManager
        return listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { category ->
                packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
            }
            .filter { it.activityInfo.packageName != context.packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { info ->
                InstalledAppInfo(
                    name = info.loadLabel(packageManager).toString(),
                    packageName = info.activityInfo.packageName,
                )
            }
    }
}
