/*
 * Turns a brushed path into an effect over an image. The path is drawn as a white mask and widened
 * with OpenCV dilation. The area outside it is filled with the image's average colour, and that
 * fill is box-blurred. The result is laid over a 512×512 copy of the image, so only the brushed
 * area keeps its original pixels.
 */
package app.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

import org.opencv.core.Point
import org.opencv.core.Size

abstract class BrushMasks {
    companion object {
        const val defaultRadius = 50.0
        /**
         * One shared paint is used for every path drawn by applyPathMask.
         */
        val strokePaint = Paint().apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // Stroke width is the diameter of the default radius: 2 × 50 = 100 px. The brushed band
            // is drawn, and the area that the path encloses is filled.
            strokeWidth = (defaultRadius * 2).toFloat()
            color = Color.WHITE
            style = Paint.Style.FILL_AND_STROKE
            isDither = false
            isAntiAlias = true
        }

        // Fills everything outside the path with the image's average colour, blurs it and draws it over the image.
        fun applyPathMask(
            scaledBitmap512: Bitmap,
            path: Path
        ): Bitmap {
            val maskBitmap = Bitmap.createBitmap(
                scaledBitmap512.width,
                scaledBitmap512.height,
                Bitmap.Config.ARGB_8888
            )
            val maskCanvas = Canvas(maskBitmap)
            // Starts from a fully transparent mask so that only the path carries alpha.
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            maskCanvas.drawPath(path, strokePaint)
            // With radius 20, the dilation kernel is 41×41, which grows the white area by about 20
            // px on each side.
            val smoothedMaskBitmap = smoothMask(maskBitmap, radius = 20.0)
            // The copy is mutable because a Canvas needs one; its pixels are cleared at once, so
            // it only supplies size and config.
            val paddedMaskBitmap = smoothedMaskBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val paddedMaskCanvas = Canvas(paddedMaskBitmap)
            paddedMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            paddedMaskCanvas.drawColor(
                averageColor(
                    scaledBitmap512
                ), PorterDuff.Mode.SRC)
            // DST_OUT erases the colour fill wherever the dilated mask is opaque, leaving a
            // transparent hole shaped like the widened path.
            paddedMaskCanvas.drawBitmap(
                smoothedMaskBitmap,
                0F, 0F,
                Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) })
            // Blurring the alpha as well as the colour feathers the hole's edge over about 41 px.
            val blurredMask = blur(paddedMaskBitmap, radius = 20.0)
            // The output is always 512×512 whatever the input size, so the input is expected to be
            // that size.
            val combinedBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            val combinedCanvas = Canvas(combinedBitmap)
            combinedCanvas.drawBitmap(scaledBitmap512, 0F, 0F, Paint())
            combinedCanvas.drawBitmap(
                blurredMask.copy(Bitmap.Config.ARGB_8888, false),
                0F, 0F,
                Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER) }
            )
            return combinedBitmap
        }

        fun averageColor(bitmap: Bitmap): Int {
            // The OpenCV native library is loaded here before the first Mat is created.
            org.opencv.android.OpenCVLoader.initDebug()
            val matrix = Mat()
            Utils.bitmapToMat(bitmap, matrix)

            // bitmapToMat yields RGBA, so channels 0 to 2 are red, green and blue. Alpha is
            // dropped and forced to 255. A mean of (120.7, 80.2, 40.9) truncates to (120, 80, 40).
            val avgPixel = Core.mean(matrix)
            return Color.argb(
                255,
                avgPixel.`val`[0].toInt(),
                avgPixel.`val`[1].toInt(),
                avgPixel.`val`[2].toInt()
            )
        }

        fun smoothMask(maskBitmap: Bitmap, radius: Double): Bitmap {
            val matrix = Mat()
            Utils.bitmapToMat(maskBitmap, matrix)
            val kernelSize = radius * 2 + 1
            // The anchor at (radius, radius) is the kernel centre, so dilation spreads evenly in
            // all directions.
            val kernel = Imgproc.getStructuringElement(
                Imgproc.MORPH_ELLIPSE,
                Size(kernelSize, kernelSize),
                Point(radius, radius)
            )
            val dest = Mat()
            Imgproc.dilate(matrix, dest, kernel)
            // The new bitmap has the mask's dimensions, so matToBitmap receives a matching size.
            return Bitmap.createBitmap(maskBitmap).apply {
                Utils.matToBitmap(dest, this)
            }
        }

        fun blur(maskBitmap: Bitmap, radius: Double): Bitmap {
            val matrix = Mat()
            Utils.bitmapToMat(maskBitmap, matrix)
            val dest = Mat()
            // This is a normalized box filter of size 2·radius+1, anchored at its centre; radius
            // 20 averages each pixel over a 41×41 window.
            Imgproc.blur(
                matrix,
                dest,
                Size((2 * radius + 1), (2 * radius + 1)),
                Point(radius, radius)
            )
            return Bitmap.createBitmap(maskBitmap).apply {
                Utils.matToBitmap(dest, this)
            }
        }
    }
}
