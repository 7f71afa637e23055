/*
 * Shows a full-screen pairing view with a QR image and the same link and code as text.
 * TvPairingScreen builds the link from pairingCode, passes it to createQrBitmap and caches the
 * result per code. createQrBitmap gets a square bit matrix from ZXing and paints it pixel by pixel
 * into an Android bitmap. Closing is left to the caller through onClose.
 */
package com.example.jarvice

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun TvPairingScreen(
    pairingCode: String,
    onClose: () -> Unit
) {
    val qrContent = "https://pairing.example/tv-pair?code=$pairingCode"
    // Keyed on pairingCode alone because qrContent depends only on it, so a 720×720 bitmap
    // (518,400 setPixel calls) is rebuilt only when the code changes, not on every recomposition.
    val qrBitmap = remember(pairingCode) { createQrBitmap(qrContent, 720) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF020712))
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("Добавление подписки", fontSize = 42.sp, color = Color.White)
            Spacer(Modifier.height(16.dp))
            Text("Отсканируйте QR-код телефоном", fontSize = 24.sp, color = Color(0xFFB8C7DA))
            Spacer(Modifier.height(28.dp))

            // With fill = false the QR surface may shrink to the height left in the column but is
            // not stretched to fill it.
            Surface(modifier = Modifier.weight(1f, fill = false), shape = RoundedCornerShape(28.dp), color = Color.White) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "QR-код привязки Jarvice TV",
                    modifier = Modifier.padding(24.dp)
                )
            }

            Spacer(Modifier.height(28.dp))
            Text("Код: $pairingCode", fontSize = 28.sp, color = Color(0xFF00E5FF))
            Spacer(Modifier.height(12.dp))
            Text(qrContent, fontSize = 16.sp, color = Color(0xFF7F93AA))
            Spacer(Modifier.height(34.dp))

            // The screen does not dismiss itself; the caller's onClose decides what happens.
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

private fun createQrBitmap(content: String, size: Int): Bitmap {
    // ZXing scales the matrix to the requested size, and the loop below reads only the first size
    // columns and rows.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // RGB_565 has no alpha and uses 2 bytes per pixel, so 720 px takes 1,036,800 bytes.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // A set bit in the matrix is a dark module.
            bitmap.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap
}
