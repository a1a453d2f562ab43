@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel2

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce as produceInternal

/**
 * Suspends until the channel is closed or the producer is cancelled. Because block runs in
 * finally, it runs in both cases.
 */
suspend fun <T> ProducerScope<T>.awaitClose2(block: () -> Unit) {
    val job = kotlin.coroutines.coroutineContext[Job]
    // Only the producer coroutine itself may call this. A call from any other job fails with
    // IllegalStateException.
    check(job === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose { cont.resume(Unit) }
        }
    } finally {
        block()
    }
}

fun <E> CoroutineScope.produce(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    @BuilderInference block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> {
    // kotlinx's own builder: its ProducerCoroutine is private to kotlinx.coroutines.channels, so it
    // can't be made here. It attaches the handler before start, so it cannot miss a producer that
    // finishes right away, and hands the ProducerCoroutine back as the ReceiveChannel, so
    // cancelling the consumer side also cancels the producer.
    return produceInternal(context, capacity, onBufferOverflow, start, onCompletion, block)
}
