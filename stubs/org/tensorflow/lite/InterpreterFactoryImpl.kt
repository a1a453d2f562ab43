// Stand-in for TensorFlow Lite's runtime factory (org.tensorflow.lite.InterpreterFactoryImpl of
// tensorflow-lite, native only), the class that InterpreterApi.create finds by reflection. Not the
// real thing: it makes the Interpreter stand-in, which runs no model.
package org.tensorflow.lite

import java.io.File
import java.nio.ByteBuffer
import org.tensorflow.lite.nnapi.NnApiDelegate

class InterpreterFactoryImpl : InterpreterFactoryApi {
    override fun create(byteBuffer: ByteBuffer, options: InterpreterApi.Options?): InterpreterApi =
        Interpreter(byteBuffer, options?.let { Interpreter.Options(it) })

    override fun create(modelFile: File, options: InterpreterApi.Options?): InterpreterApi =
        throw UnsupportedOperationException()

    override fun runtimeVersion(): String = throw UnsupportedOperationException()
    override fun schemaVersion(): String = throw UnsupportedOperationException()
    override fun createNnApiDelegateImpl(options: NnApiDelegate.Options?): NnApiDelegate.PrivateInterface =
        throw UnsupportedOperationException()
}
