package coroutines

import be.k0_2
import be.z_2
import ma.o_2
import ra.e
import sa.c_2
import ta.h_2
import wd.c0_2
import wd.f2_2
import wd.w2_2

object CoroutineStarter {
/**
 * Runs the block at once in the caller's thread, inside the thread context of [completion],
 * and resumes [completion] with its outcome unless the block suspended.
 */
@JvmStatic
fun ((Any?, Any?) -> Any?).startCoroutine(
    receiver: Any?,
    completion: e<Any?>
) {
    // The wrapped completion is used for the context, the run and every resume below, never the
    // raw one.
    val probeCompletion = h_2.a(completion)
    val result = try {
        val ctx = probeCompletion.context
        val oldValue = k0_2.i(ctx, null)
        try {
            h_2.b(probeCompletion)
            if (this !is ta.a_2) sa.b_2.d(this, receiver, probeCompletion)
            else invoke(receiver, probeCompletion)
        } finally {
            // In finally so the value taken before the block is handed back even when the block
            // throws.
            k0_2.f(ctx, oldValue)
        }
    } catch (exception: Throwable) {
        // Any throw, including from the context calls, completes the coroutine with that failure
        // instead of reaching the caller.
        probeCompletion.resumeWith(o_2.b(ma.p_2.a(exception)))
        // Return so the completion is not resumed a second time below.
        return
    }
    // On the suspension marker nothing is resumed here.
    if (result !== c_2.e()) {
        probeCompletion.resumeWith(o_2.b(result))
    }
}
/**
 * Runs [block] at once on this coroutine and returns its result, or the suspension marker
 * while the block or the coroutine is not yet complete. A failure is rethrown.
 */
@JvmStatic
fun <T> z_2<T>.runUndispatched(receiver: Any?, block: (Any?, Any?) -> Any?): Any? {
    val result = try {
        if (block !is ta.a_2) sa.b_2.d(block, receiver, this)
        else block.invoke(receiver, this)
    } catch (exception: Throwable) {
        // Wrapped so a throw takes the same k0 path as a returned value.
        c0_2(exception)
    }
    if (result === c_2.e()) {
        return c_2.e()
    } else {
        val state = k0(result)
        if (state === f2_2.b) return c_2.e()
        if (state is c0_2) throw state.a
        else return f2_2.h(state)
    }
}
/**
 * Like [runUndispatched], but a timeout of this very coroutine is not rethrown:
 * then the block's own failure is thrown, or its result is returned.
 */
@JvmStatic
fun <T> z_2<T>.runUndispatchedCatching(receiver: Any?, block: (Any?, Any?) -> Any?): Any? {
    val result = try {
        if (block !is ta.a_2) sa.b_2.d(block, receiver, this)
        else block.invoke(receiver, this)
    } catch (exception: Throwable) {
        c0_2(exception)
    }
    when {
        result === c_2.e() -> return c_2.e()
        else -> {
            val state = k0(result)
            when {
                state === f2_2.b -> return c_2.e()
                state is c0_2 -> {
                    val exception = state.a
                    // Only a w2_2 whose a is this coroutine is absorbed; any other failure is
                    // rethrown.
                    if (exception is w2_2 && exception.a === this) {
                        // The block's own throw is rethrown; a normal return falls through to the
                        // end.
                        if (result is c0_2) {
                            throw result.a
                        }
                    } else {
                        throw exception
                    }
                }
                else -> return f2_2.h(state)
            }
        }
    }
    return result
}
}
