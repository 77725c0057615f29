package ai.dorvotra.ageverification.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

object ImageUtil {
    /**
     * Turns a captured frame into JPEG bytes: upright (its rotation applied) and scaled to fit
     * maxSize pixels on its longer side.
     */
    fun imageProxyToByteArray(imageProxy: ImageProxy, maxSize: Int, quality: Int): ByteArray {
        val bitmap = imageProxy.toBitmap()
        val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        return resizeAndCompressBitmap(upright, maxSize, maxSize, quality)
    }

    /**
     * Scales the bitmap down to fit maxWidth x maxHeight, keeping its aspect, and returns it as
     * JPEG bytes at the given quality.
     */
    fun resizeAndCompressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray {
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val resized = Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()),
            true
        )
        val output = ByteArrayOutputStream()
        resized.compress(Bitmap.CompressFormat.JPEG, quality, output)
        return output.toByteArray()
    }
}
