/*
 * Checks the update flow by rewriting the release file the stub server answers with. serve writes
 * a version code, message and APK URL to stubs/run/update.json, and restore puts the original text
 * back after each test. The first test drives the settings check through an up-to-date answer,
 * then an update whose file is missing, then one that downloads and hands the APK to the installer
 * through the FileProvider. The second calls UpdateDownloader and UpdateApi directly for progress
 * figures and null results on failure.
 */
package com.example.jarvice

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.jarvice.update.UpdateApi
import com.example.jarvice.update.UpdateDownloader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class UpdateJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val release = File(System.getProperty("user.dir"), "stubs/run/update.json")
    /**
     * Read once at construction so restore can write it back.
     */
    private val original = release.readText()
    private val apk = File(System.getProperty("user.dir"), "stubs/server/data/downloads/jarvice-tv-2.apk")
    private val downloads = "https://pairing-service.example/downloads/"
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun restore() = release.writeText(original)

    /**
     * Version 1 is expected to be reported as current, version 3 as an update.
     */
    private fun serve(code: Int, message: String = "", apkName: String = apk.name) =
        release.writeText("""{"versionCode":$code,"message":"$message","apkUrl":"$downloads$apkName"}""")

    private fun checkFromSettings() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Проверить обновления"))
        compose.onNodeWithText("Проверить обновления").performClick()
    }

    @Test fun checkDownloadAndInstallFromSettings() {
        launchMain().use {
            // Launching already checks for updates against the original file and shows the dialog,
            // which is dismissed first.
            compose.settle { compose.hasText("Доступно обновление") }
            compose.onNodeWithText("Позже").performClick()
            serve(1)
            checkFromSettings()
            compose.settle { ShadowToast.getTextOfLatestToast() == "У вас установлена последняя версия" }

            serve(3, "Без файла", "missing-upd.apk")
            checkFromSettings()
            compose.settle { compose.hasText("Доступно обновление") && compose.hasText("Без файла") }
            // Downloading a missing file fails and leaves Скачать enabled for another try.
            compose.onNodeWithText("Скачать").performClick()
            compose.settle()
            compose.onNodeWithText("Скачать").assertIsEnabled()
            // Drains the start's permission request too; no installer among what was started.
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })

            compose.onNodeWithText("Позже").performClick()
            serve(3, "Версия 3 upd")
            checkFromSettings()
            compose.settle { compose.hasText("Версия 3 upd") }
            compose.onNodeWithText("Скачать").performClick()
            var installer: Intent? = null
            // Waits for the next started activity, keeping it as the installer intent.
            compose.settle { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
            val uri = installer!!.data!!
            assertEquals(Intent.ACTION_VIEW, installer!!.action)
            assertEquals("application/vnd.android.package-archive", installer!!.type)
            assertEquals("content://com.example.jarvice.fileprovider", "${uri.scheme}://${uri.authority}")
            // Read through the FileProvider; not closed, as Robolectric's close of its descriptor fails on JDK 17.
            assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())
        }
    }

    @Test fun downloadFiguresAndFailureBranches() = runBlocking {
        var last = Triple(0f, 0.0, 0.0)
        // Progress reports fraction, downloaded and total size in MiB; the last call must be 1 and
        // the file size twice, for example (1, 2.0, 2.0) for a 2097152-byte file.
        val file = UpdateDownloader.downloadApk(app, downloads + apk.name) { p, d, t -> last = Triple(p, d, t) }!!
        val mb = apk.length() / 1048576.0
        assertEquals(Triple(1f, mb, mb), last)
        // A missing file gives null.
        assertNull(UpdateDownloader.downloadApk(app, downloads + "missing-upd.apk") { _, _, _ -> })
        // After the failed download, the file from the first download must no longer exist.
        assertFalse(file.exists())
        // Release text that is not JSON makes check return null.
        release.writeText("not json")
        assertNull(UpdateApi.check())
    }
}
