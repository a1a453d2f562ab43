@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.wrapWithContinuationImpl
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineStarter {
/**
 * Runs the block at once in the caller's thread, inside the thread context of [completion],
 * and resumes [completion] with its outcome unless the block suspended.
 */
@JvmStatic
fun ((Any?, Any?) -> Any?).startCoroutine(
    receiver: Any?,
    completion: Continuation<Any?>
) {
    // The wrapped completion is used for the context, the run and every resume below, never the
    // raw one.
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val ctx = probeCompletion.context
        val oldValue = updateThreadContext(ctx, null)
        try {
            probeCoroutineResumed(probeCompletion)
            if (this !is BaseContinuationImpl) (this as suspend Any?.() -> Any?).wrapWithContinuationImpl(receiver, probeCompletion)
            else invoke(receiver, probeCompletion)
        } finally {
            // In finally so the value taken before the block is handed back even when the block
            // throws.
            restoreThreadContext(ctx, oldValue)
        }
    } catch (exception: Throwable) {
        // Any throw, including from the context calls, completes the coroutine with that failure
        // instead of reaching the caller.
        probeCompletion.resumeWith(Result.failure(exception))
        // Return so the completion is not resumed a second time below.
        return
    }
    // On the suspension marker nothing is resumed here.
    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resumeWith(Result.success(result))
    }
}
/**
 * Runs [block] at once on this coroutine and returns its result, or the suspension marker
 * while the block or the coroutine is not yet complete. A failure is rethrown.
 */
@JvmStatic
fun <T> ScopeCoroutine<T>.runUndispatched(receiver: Any?, block: (Any?, Any?) -> Any?): Any? {
    val result = try {
        if (block !is BaseContinuationImpl) (block as suspend Any?.() -> T).wrapWithContinuationImpl(receiver, this)
        else block.invoke(receiver, this)
    } catch (exception: Throwable) {
        // Wrapped so a throw takes the same makeCompletingOnce path as a returned value.
        CompletedExceptionally(exception)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    } else {
        val state = makeCompletingOnce(result)
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) throw state.cause
        else return state.unboxState()
    }
}
/**
 * Like [runUndispatched], but a timeout of this very coroutine is not rethrown:
 * then the block's own failure is thrown, or its result is returned.
 */
@JvmStatic
fun <T> ScopeCoroutine<T>.runUndispatchedCatching(receiver: Any?, block: (Any?, Any?) -> Any?): Any? {
    val result = try {
        if (block !is BaseContinuationImpl) (block as suspend Any?.() -> T).wrapWithContinuationImpl(receiver, this)
        else block.invoke(receiver, this)
    } catch (exception: Throwable) {
        CompletedExceptionally(exception)
    }
    when {
        result === COROUTINE_SUSPENDED -> return COROUTINE_SUSPENDED
        else -> {
            val state = makeCompletingOnce(result)
            when {
                state === COMPLETING_WAITING_CHILDREN -> return COROUTINE_SUSPENDED
                state is CompletedExceptionally -> {
                    val exception = state.cause
                    // Only a TimeoutCancellationException of this very coroutine is absorbed; any other
                    // failure is rethrown.
                    if (exception is TimeoutCancellationException && exception.coroutine === this) {
                        // The block's own throw is rethrown; a normal return falls through to the
                        // end.
                        if (result is CompletedExceptionally) {
                            throw result.cause
                        }
                    } else {
                        throw exception
                    }
                }
                else -> return state.unboxState()
            }
        }
    }
    return result
}
}
