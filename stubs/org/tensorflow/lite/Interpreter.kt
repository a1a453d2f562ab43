// Stand-in for TensorFlow Lite's runtime (org.tensorflow.lite.Interpreter of tensorflow-lite, whose
// engine is native only). Not the real thing: it runs no model. The model file is read as text, one
// line of comma-separated dims per output (e.g. "1,116,8400"), and each output is filled by
// repeating the first input's float values. Only the members the project calls.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.FloatBuffer

class Interpreter(byteBuffer: ByteBuffer, options: Options?) : InterpreterApi {

    class Options : InterpreterApi.Options {
        constructor() : super()
        constructor(options: InterpreterApi.Options) : super(options)
    }

    private val outputTensors: List<Tensor>
    private var closed = false

    init {
        val model = byteBuffer.duplicate()
        model.rewind()
        val bytes = ByteArray(model.remaining())
        model.get(bytes)
        outputTensors = String(bytes, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }
            .mapIndexed { index, line -> OutputTensor(index, line.split(",").map { it.trim().toInt() }.toIntArray()) }
        require(outputTensors.isNotEmpty()) { "The model file names no output shape" }
    }

    override fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        check(!closed) { "The interpreter has already been closed" }
        require(inputs.isNotEmpty()) { "Inputs should not be empty" }
        val values = floatsOf(inputs[0])
        for ((index, output) in outputs) {
            val count = getOutputTensor(index).numElements()
            val target = floatView(output)
            require(target.limit() >= count) { "Output $index holds ${target.limit()} floats, needs $count" }
            for (i in 0 until count) {
                target.put(i, if (values.isEmpty()) 0f else values[i % values.size])
            }
        }
    }

    override fun getOutputTensorCount(): Int = outputTensors.size

    override fun getOutputTensor(outputIndex: Int): Tensor {
        require(outputIndex in outputTensors.indices) { "Invalid output Tensor index: $outputIndex" }
        return outputTensors[outputIndex]
    }

    override fun close() {
        closed = true
    }

    override fun run(input: Any?, output: Any?) = throw UnsupportedOperationException()
    override fun allocateTensors() = throw UnsupportedOperationException()
    override fun resizeInput(idx: Int, dims: IntArray) = throw UnsupportedOperationException()
    override fun resizeInput(idx: Int, dims: IntArray, strict: Boolean) = throw UnsupportedOperationException()
    override fun getInputTensorCount(): Int = throw UnsupportedOperationException()
    override fun getInputIndex(opName: String): Int = throw UnsupportedOperationException()
    override fun getInputTensor(inputIndex: Int): Tensor = throw UnsupportedOperationException()
    override fun getOutputIndex(opName: String): Int = throw UnsupportedOperationException()
    override fun getLastNativeInferenceDurationNanoseconds(): Long? = throw UnsupportedOperationException()

    /** The float values of an input, whole buffer from its start. */
    private fun floatsOf(input: Any): FloatArray {
        val buffer = floatView(input)
        return FloatArray(buffer.limit()) { buffer.get(it) }
    }

    /** A float view from index 0 of a ByteBuffer (in its byte order) or a FloatBuffer. */
    private fun floatView(data: Any): FloatBuffer = when (data) {
        is ByteBuffer -> {
            val bytes = data.duplicate().order(data.order())
            bytes.rewind()
            bytes.asFloatBuffer()
        }
        is FloatBuffer -> {
            val floats = data.duplicate()
            floats.rewind()
            floats
        }
        else -> throw IllegalArgumentException("Unsupported data type: ${data.javaClass.name}")
    }

    /** An output tensor: its shape from the model file, FLOAT32. */
    private class OutputTensor(private val index: Int, private val shape: IntArray) : Tensor {
        override fun dataType(): DataType = DataType.FLOAT32
        override fun numDimensions(): Int = shape.size
        override fun numElements(): Int = shape.fold(1) { product, dim -> product * dim }
        override fun numBytes(): Int = numElements() * 4
        override fun shape(): IntArray = shape.copyOf()
        override fun index(): Int = index
        override fun shapeSignature(): IntArray = throw UnsupportedOperationException()
        override fun name(): String = throw UnsupportedOperationException()
        override fun quantizationParams(): Tensor.QuantizationParams = throw UnsupportedOperationException()
        override fun asReadOnlyBuffer(): ByteBuffer = throw UnsupportedOperationException()
    }
}
