/*
 * Checks, against apps put into Robolectric's package manager by installApp, that
 * ApplicationsRepository lists launcher and leanback apps once per package and that
 * AppSelectionStore fills in a default selection only while nothing has been saved. installApp
 * registers a package plus one MAIN resolve entry per category. A package with two categories can
 * therefore resolve twice, and a package with none never resolves.
 */
package com.example.jarvice

import android.content.Context
import android.content.Intent
import android.content.Intent.CATEGORY_LAUNCHER
import android.content.Intent.CATEGORY_LEANBACK_LAUNCHER
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.apps.ApplicationsRepository
import com.example.jarvice.apps.InstalledAppInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Installs [pkg] in Robolectric's package manager with a MAIN activity in each of [categories]. */
fun installApp(label: String, pkg: String, vararg categories: String) {
    // Shadow of the application's package manager; packages and resolve entries added here stay
    // for the rest of the test method.
    val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    for (category in categories) {
        // One ResolveInfo per category, each registered under a MAIN intent carrying just that
        // category; the category is part of the activity name, so two entries for one package stay
        // distinct.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main$category"; applicationInfo = app }
        })
    }
}

@RunWith(AndroidJUnit4::class)
class AppSelectionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun repositoryListsLauncherAndLeanbackAppsOncePerPackageWithoutItself() {
        installApp("Browser", "org.example.browser", CATEGORY_LAUNCHER)
        installApp("Kino", "ru.kino", CATEGORY_LEANBACK_LAUNCHER)
        // Resolves under both categories, yet the test expects it in the result only once.
        installApp("Tube", "com.tube", CATEGORY_LAUNCHER, CATEGORY_LEANBACK_LAUNCHER)
        // Has no categories, so it is installed but never resolvable, and it must not be listed.
        installApp("Service", "org.example.service")
        // Sorted by package name so the comparison ignores listing order; the expected list is in
        // that order.
        val apps = ApplicationsRepository(ctx).getInstalledApps().sortedBy { it.packageName }
        assertEquals(
            listOf(
                InstalledAppInfo("Tube", "com.tube"),
                InstalledAppInfo("Browser", "org.example.browser"),
                InstalledAppInfo("Kino", "ru.kino"),
            ),
            apps,
        )
    }

    @Test
    fun defaultSelectionIsEveryListedAppOnlyWhenNothingWasEverSaved() = runBlocking {
        installApp("Browser", "org.example.browser", CATEGORY_LAUNCHER)
        installApp("Kino", "ru.kino", CATEGORY_LEANBACK_LAUNCHER)
        val store = AppSelectionStore(ctx)
        // With nothing ever saved, the default is every listed app, which here is both packages.
        store.ensureDefaultSelection()
        assertEquals(setOf("org.example.browser", "ru.kino"), store.selectedAppsFlow.first())
        // An explicit empty save counts as a choice, so the second ensureDefaultSelection must
        // leave it empty rather than refill it.
        store.saveSelectedApps(emptySet())
        store.ensureDefaultSelection()
        assertEquals(emptySet<String>(), store.selectedAppsFlow.first())
    }
}
