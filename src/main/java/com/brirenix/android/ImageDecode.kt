package com.brirenix.android

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brirenix.android.core.ImageSampling
import com.brirenix.android.core.ImageSampling.Failure
import java.io.File
import java.io.IOException

/**
 * Декод картинки под размер зоны без OOM: границы → `inSampleSize` по [ImageSampling] → декод
 * (при OutOfMemory сэмпл удваивается) → pre-scale по [ImageSampling.cap].
 * Блокирующий: вызывается на `host.decoder`.
 */
object ImageDecode {

    sealed class Result {
        class Ok(val bitmap: Bitmap) : Result()
        class Failed(val failure: Failure) : Result()
    }

    /** Декодирует [file] под [reqWidth]x[reqHeight]; без размеров цель — экран. */
    fun decode(file: File, reqWidth: Int, reqHeight: Int): Result {
        if (!file.isFile) return Result.Failed(Failure.Missing)
        val length = file.length()
        if (length == 0L) return Result.Failed(Failure.Empty)
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            if (w <= 0 || h <= 0) return notImage(file, length)
            val display = Resources.getSystem().displayMetrics
            val (tw, th) = ImageSampling.target(reqWidth, reqHeight, display.widthPixels, display.heightPixels)
            var sample = ImageSampling.safeSampleSize(w, h, tw, th)
            var decoded: Bitmap? = null
            var tries = 0
            while (decoded == null) {
                try {
                    decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                        ?: return notImage(file, length)
                } catch (oom: OutOfMemoryError) {
                    // Each retry doubles the sample, halving both sides again.
                    if (++tries >= ImageSampling.OOM_RETRIES) return Result.Failed(Failure.OutOfMemory(w, h))
                    sample *= 2
                }
            }
            val scaled = ImageSampling.cap(decoded.width, decoded.height, tw, th)?.let { (sw, sh) ->
                Bitmap.createScaledBitmap(decoded, sw, sh, true).also { if (it !== decoded) decoded.recycle() }
            }
            Result.Ok(scaled ?: decoded)
        } catch (e: IOException) {
            Result.Failed(Failure.Io(e.message ?: e.javaClass.simpleName))
        }
    }

    /** Не картинка: формат по сигнатуре первых байт — для понятного сообщения. */
    private fun notImage(file: File, length: Long): Result {
        val head = file.inputStream().use { input -> ByteArray(HEAD_BYTES).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
        return Result.Failed(Failure.NotImage(length, ImageSampling.signature(head)))
    }

    private const val HEAD_BYTES = 32
}
