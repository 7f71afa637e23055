/*
 * Checks that QrScannerScreen turns the camera's answer into a callback. A picture holding a QR
 * code calls onResult with its text, while a picture without one or a cancelled capture calls
 * onClose. scan hosts the screen in a bare ComponentActivity and lets the main looper run so the
 * screen starts its camera request. It then answers that request through Robolectric's activity
 * shadow and reports which callback fired.
 */
package com.example.jarvice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class QrScannerScreenTest {
    /** Composes the screen, answers the camera with [resultCode] / [data]; returns what the screen called. */
    private fun scan(resultCode: Int, data: Intent?): String {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var called = "nothing"
        activity.setContent { QrScannerScreen(onResult = { called = "result $it" }, onClose = { called = "close" }) }
        // A second of looper time lets the screen start the camera activity; without it
        // nextStartedActivityForResult would have nothing to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(camera, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return called
    }

    @Test fun cameraPictureGivesTheCodeOrCloses() {
        val text = "https://links-c.example/qr-token-${System.nanoTime()}"
        // ZXing's BitMatrix is indexed [x, y]; dark modules become black pixels on a white 240×240
        // image.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The picture travels in the "data" extra, as a thumbnail capture returns it.
        assertEquals("result $text", scan(Activity.RESULT_OK, Intent().putExtra("data", qr)))
        assertEquals("close", scan(Activity.RESULT_OK, Intent().putExtra("data", blank)))
        assertEquals("close", scan(Activity.RESULT_CANCELED, null))
    }
}
