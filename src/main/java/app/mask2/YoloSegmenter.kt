package app.mask2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import com.caltabex.objectdetection.MaskProcessor
import com.caltabex.objectdetection.Prediction
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * YOLO Segmenter
 * Technical parameters (resolution, enableNms, etc.) are hardcoded
 * Detection parameters (scoreThreshold, iouThreshold, maskThreshold) are passed in by the caller
 */
class YoloSegmenter(val context: Context) {
    // Technical parameters - hardcoded
    private val enableMasks = true
    private val enableNms = true
    private val enableLogging = true
    private val modelName = "SegmentationYoloV11"

    // Detection parameters - passed in by the caller
    private var scoreThreshold = 0.25f    // Default, will be updated
    private var iouThreshold = 0.65f      // Default, will be updated
    private var maskThreshold = 0.65f     // Default, will be updated

    private val detector = TfliteDetector(context)

    companion object {
        init {
            // Both native libraries load once, when this class is first initialized and before any
            // instance exists. NE10 is loaded before objectdetection.
            System.loadLibrary("NE10")
            System.loadLibrary("objectdetection")
        }
    }

    /**
     * Intersection over union of two boxes, in the range 0 to 1.
     */
    private fun iou(a: RectF, b: RectF): Float {
        val x1 = max(a.left, b.left)
        val y1 = max(a.top, b.top)
        val x2 = min(a.right, b.right)
        val y2 = min(a.bottom, b.bottom)

        // Disjoint boxes give a negative width or height, which is clamped to 0. For example,
        // (0,0,10,10) and (5,0,15,10) overlap by 5x10 = 50, the union is 100 + 100 - 50 = 150, and
        // the IoU is 0.333.
        val inter = max(x2 - x1, 0f) * max(y2 - y1, 0f)
        val aArea = (a.right - a.left) * (a.bottom - a.top)
        val bArea = (b.right - b.left) * (b.bottom - b.top)
        val union = aArea + bArea - inter

        // Degenerate boxes can give a union of 0, which returns 0 instead of dividing by zero.
        return if (union > 0) inter / union else 0f
    }

    /**
     * Get mask prototypes.
     */
    private fun getMaskProtos(
        maskTensor: FloatArray,
        num: Int,
        width: Int,
        height: Int,
    ): List<ByteArray> {
        // Calculate and return the mask prototypes using the native function
        val maskProtos = MaskProcessor.getMaskProtosWithNE10(maskTensor, num, width, height)
        return maskProtos.toList()
    }

    /**
     * Reorders [rows, cols, tubes] into [tubes, rows, cols]. A size mismatch throws
     * IllegalArgumentException.
     */
    private fun transposeMaskCoefficients(
        input: FloatArray,  // Input array: [rows, cols, tubes]
        rows: Int,           // Number of rows
        cols: Int,           // Number of columns
        tubes: Int           // Number of tubes
    ): FloatArray {
        // Ensure the input size matches the expected dimensions
        if (input.size != rows * cols * tubes) {
            throw IllegalArgumentException("Input array size must match rows * cols * tubes")
        }

        // Create the output array with the same size
        val output = FloatArray(input.size)

        // With rows=2, cols=3, tubes=32, element (1,2,5) moves from input index 1*96+2*32+5=165 to
        // output index 5*6+1*3+2=35.
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                for (tube in 0 until tubes) {
                    // Access input[row][col][tube] and place it into output[tube][row][col]
                    output[tube * rows * cols + row * cols + col] = input[row * cols * tubes + col * tubes + tube]
                }
            }
        }
        return output
    }

    private fun blendMasks(
        preds: List<Prediction>,
        maskProtos: List<ByteArray>,
        maskProtoOutputShape: Pair<Int, Int>,  // Original mask shape [width, height]
        originalImageShape: Size,  // Original image size [width, height]
        maskProtoThreshold: Float
    ): List<MaskPrediction> {
        val maskPredList = ArrayList<MaskPrediction>()

        // This is the integer ratio of image to prototype size, capped at 6. A 640x640 image with
        // 160x160 prototypes gives 4 and a 640x640 mask. Prototypes larger than the image truncate
        // the ratio to 0.
        val resizeScale = min(
            max(
                (originalImageShape.width / maskProtoOutputShape.first.toFloat()).toInt(),
                (originalImageShape.height / maskProtoOutputShape.second.toFloat()).toInt()
            ),
            6
        )

        // Upscaled mask dimensions for NE10 optimized version
        val resizedMaskShape = Pair(
            maskProtoOutputShape.first.times(resizeScale),
            maskProtoOutputShape.second.times(resizeScale)
        )

        // This blocks the calling thread until every prediction is blended. awaitAll keeps the
        // order of preds, so mask i belongs to prediction i. A failure in any task is thrown out
        // of runBlocking.
        runBlocking {
            // Process each prediction in parallel using Kotlin coroutines
            val tasks = preds.map { pred ->

                async(Dispatchers.Default) {
                    // Each task gets its own scratch buffer, so parallel blends never write to
                    // shared memory.
                    val mask = FloatArray(maskProtoOutputShape.first * maskProtoOutputShape.second)

                    // Crop dimensions passed to the native blend
                    val cropWidth = maskProtoOutputShape.first
                    val cropHeight = maskProtoOutputShape.second

                    // Use the native library to blend the masks
                    // The box stays in the pixel space produced by decodePredictions.
                    val boundingBox = floatArrayOf(pred.rect.left, pred.rect.top, pred.rect.right, pred.rect.bottom)
                    val currentMask = MaskProcessor.blendMasksNE10(
                        maskProtos.toTypedArray(),
                        pred.maskCoefficients.toFloatArray(),
                        cropWidth,
                        cropHeight,
                        resizedMaskShape.first,
                        resizedMaskShape.second,
                        mask,
                        boundingBox,
                        maskProtoThreshold
                    )

                    MaskPrediction(
                        id = pred.id,
                        classIndex = pred.classIndex,
                        mask = currentMask,
                        maskSize = resizedMaskShape
                    )
                }
            }

            // Collect all results from parallel tasks
            maskPredList.addAll(tasks.awaitAll())
        }

        return maskPredList
    }

    /**
     * Comparator for sorting boxes by score (used in NMS).
     */
    private class ScoreComparator(
        private val predictions: List<Prediction>
    ) : Comparator<Int> {
        override fun compare(p1: Int, p2: Int): Int {
            // Arguments are swapped, so higher scores sort first.
            return compareValues(predictions[p2].score, predictions[p1].score)
        }
    }

    /**
     * Perform Non-Maximum Suppression (NMS) to filter overlapping boxes.
     */
    private fun nonMaxSuppression(
        predictions: List<Prediction>,
        iouThreshold: Float,
        maxDetections: Int
    ): List<Prediction> {
        if (predictions.isEmpty()) return emptyList()

        // The entries of indices are prediction positions ordered by score. isActive and the loops
        // below work on ranks within this order.
        val indices = predictions.indices.sortedWith(
            ScoreComparator(predictions)
        )

        val result = ArrayList<Prediction>()
        var activeCount = predictions.size
        val isActive = BooleanArray(activeCount) { true }

        for (i in predictions.indices) {
            if (isActive[i]) {
                val boxA = predictions[indices[i]]
                result.add(boxA)

                // A per-call cap. Once reached, lower-ranked boxes are neither kept nor checked.
                if (result.size >= maxDetections) break // Stop if we have enough boxes

                for (j in i + 1 until predictions.size) {
                    if (isActive[j]) {
                        val boxB = predictions[indices[j]]

                        // Only overlap strictly above the threshold suppresses a box. A box at
                        // exactly the threshold survives.
                        if (iou(boxA.rect, boxB.rect) > iouThreshold) {
                            isActive[j] = false
                            activeCount--
                            if (activeCount <= 0) return result
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * Decode partial predictions from the model.
     */
    private fun decodePredictions(
        outputTensor: FloatArray,
        numAttributes: Int,
        numPredictions: Int,
        numClasses: Int,
        inputTensorSize: Int
    ): MutableList<Prediction> {
        val predictions = mutableListOf<Prediction>()

        // Attributes layout: [4 bbox, numClasses, 32 mask coeffs]
        val boxX = 0
        val boxY = 1
        val boxW = 2
        val boxH = 3

        val maskCoeffStart = 4 + numClasses

        // The tensor is attribute-major: attribute a of prediction i sits at a*numPredictions + i.
        // With 100 predictions, the class 0 score of prediction 5 is at 4*100+5 = 405.
        for (i in 0 until numPredictions) {
            // Transform normalized coordinates to pixel space
            val centerX = outputTensor[boxX * numPredictions + i] * inputTensorSize
            val centerY = outputTensor[boxY * numPredictions + i] * inputTensorSize
            val width = outputTensor[boxW * numPredictions + i] * inputTensorSize
            val height = outputTensor[boxH * numPredictions + i] * inputTensorSize

            // Find best class
            var maxScore = 0f
            var maxClass = 0
            // maxScore starts at 0, so a prediction with no positive class score keeps class 0
            // with score 0.
            for (cls in 0 until numClasses) {
                val score = outputTensor[(4 + cls) * numPredictions + i]
                if (score > maxScore) {
                    maxScore = score
                    maxClass = cls
                }
            }

            // Extract mask coefficients
            val maskCoeffs = MutableList(32) { j ->
                outputTensor[(maskCoeffStart + j) * numPredictions + i]
            }

            // Create prediction
            predictions.add(
                Prediction(
                    classIndex = maxClass,
                    score = maxScore,
                    rect = RectF(
                        centerX - width / 2,
                        centerY - height / 2,
                        centerX + width / 2,
                        centerY + height / 2
                    ),
                    maskCoefficients = maskCoeffs
                )
            )
        }

        return predictions
    }

    /**
     * Main segmentation function.
     * Accepts detection parameters from the caller
     */
    fun segment(
        
        originalImage: Bitmap,
        frontendParams: List<Number>, // [scoreThreshold, iouThreshold, maskThreshold]
    ): Pair<List<MaskPrediction>, List<Prediction>> {
        // Extract and assign the parameters
        scoreThreshold = frontendParams[0].toDouble().toFloat()
        iouThreshold = frontendParams[1].toDouble().toFloat()
        maskThreshold = frontendParams[2].toDouble().toFloat()

        // Run model inference
        val outputs = detector.runInference(originalImage)

        // Hardcoded input size
        val originalImageSize = Size(640, 640) // Hardcoded resolution

        // Get outputs
        val outputTensor = outputs[0].floatArray
        val maskTensor = outputs[1].floatArray

        val outputTensorShape = outputs[0].shape
        val maskTensorShape = outputs[1].shape

        // Current detection parameters
        val scoreThreshold = scoreThreshold
        // Local copies fix the thresholds for the rest of this call.
        val iouThreshold = iouThreshold

        val maskProtoThreshold = maskThreshold

        // 4 box values plus 32 mask coefficients make 36 non-class attributes. For example, 116
        // attributes leave 80 classes.
        val numberOfClasses = outputTensorShape[1] - 36

        // Decode predictions
        var allPreds = decodePredictions(
            outputTensor = outputTensor,
            numAttributes = outputTensorShape[1],
            numPredictions = outputTensorShape[2],
            numClasses = numberOfClasses,
            inputTensorSize = 640 // hardcoded size
        )

        // Drop predictions scoring below the score threshold
        allPreds.removeIf { pred -> pred.score < scoreThreshold }

        // Apply NMS (always enabled)
        allPreds = if (allPreds.isNotEmpty()) {
            // Suppression runs within each class only, so boxes of different classes may overlap
            // freely. Each class keeps at most 100 boxes.
            val groupedPreds = allPreds.groupBy { pred -> pred.classIndex }
            val mergedPreds = mutableListOf<Prediction>()
            groupedPreds.forEach { (classIndex, predictions) ->
                // Call NMS to filter overlapping boxes within the same class
                val nmsResult = nonMaxSuppression(predictions = predictions, iouThreshold = iouThreshold, maxDetections = 100)

                // Collect the NMS results for this class
                mergedPreds.addAll(nmsResult)
            }
            ArrayList(mergedPreds)

        } else {
            allPreds
        }

        // Handle case with no predictions
        if (allPreds.isEmpty()) {
            // Returns before any mask work when nothing survives filtering.
            val maskPreds = emptyList<MaskPrediction>()

            return maskPreds to emptyList()
        }

        // Process masks (always enabled)
        // The prototypes are made channel-first, 32 planes of shape[1] x shape[2], before the
        // native step.
        val maskTensorValue = transposeMaskCoefficients(
            maskTensor,
            maskTensorShape[1],
            maskTensorShape[2],
            32
        )
        // Generate mask prototypes
        val maskProtos = getMaskProtos(maskTensorValue, 32, maskTensorShape[1], maskTensorShape[2])

        // Blend masks
        // The size passed is the fixed 640x640, not the bitmap's size. Masks come back in the same
        // order as allPreds.
        val maskPreds = blendMasks(
            allPreds,
            maskProtos,
            maskTensorShape.let { Pair(it[1], it[2]) },
            originalImageSize,
            maskProtoThreshold
        )

        return maskPreds to allPreds
    }
}
