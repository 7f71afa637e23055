/*
 * Reads a subscription QR code from one photo taken by the system camera. On first composition the
 * screen launches the TakePicturePreview contract, decodes the returned preview bitmap with ZXing,
 * and passes the decoded text to onResult. A cancel or an unreadable picture calls onClose
 * instead. While the camera is open, the screen shows a prompt and a close button that also calls
 * onClose.
 */
package com.example.jarvice

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * The caller owns navigation: this screen only reports a result or a close and never removes
 * itself.
 */
@Composable
fun QrScannerScreen(
    onResult: (String) -> Unit,
    onClose: () -> Unit
) {
    // The system camera takes one picture; a cancel gives null.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val text = bitmap?.let { decodeQr(it) }
        // A cancel and an undecodable picture both end like pressing Закрыть, so no retry is
        // offered here.
        if (text != null) onResult(text) else onClose()
    }
    // Keyed on Unit, so the camera opens once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { cameraLauncher.launch(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF020712))
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("Наведите камеру на QR-код подписки", fontSize = 28.sp, color = Color.White)
            Spacer(Modifier.height(34.dp))
            Surface(
                onClick = onClose,
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF101D31)
            ) {
                Text("Закрыть", modifier = Modifier.padding(horizontal = 30.dp, vertical = 15.dp), color = Color.White, fontSize = 23.sp)
            }
        }
    }
}

// Returns the QR code's text, or null when the picture holds no readable code.
private fun decodeQr(bitmap: Bitmap): String? {
    // One ARGB int per pixel, row by row; the stride equals the width because the array has no
    // padding. For example, a 160x120 preview fills 19,200 ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // RGBLuminanceSource turns the ARGB pixels into grey levels, and HybridBinarizer thresholds
    // them by local blocks, which handles uneven light better than one global threshold.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    // Limiting the formats to QR_CODE stops the reader from trying other barcode types, and
    // TRY_HARDER spends more time searching a difficult image.
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    return try {
        MultiFormatReader().decode(image, hints).text
    } catch (_: ReaderException) {
        null
    }
}
