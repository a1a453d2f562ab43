/*
 * Unit tests for the app's small helpers: AnalyticsEvent encoding and equality, deepEquals,
 * session renewal through SessionHolder, the NameResolver readers, CoroutineStarter's start
 * functions and the produce builder with awaitClose2. The file-level suppressions allow the
 * unchecked cast in block and references the compiler would otherwise reject as invisible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app

import app.analytics.AnalyticsEvent
import app.analytics.PigeonUtils.deepEquals
import app.channel2.awaitClose2
import app.channel2.produce
import app.repository.SessionRepository
import app.session.SessionHolder
import coroutines.CoroutineStarter
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import metadata.readClassId
import metadata.readName
import org.jetbrains.kotlin.metadata.deserialization.NameResolver
import org.jetbrains.kotlin.name.Name
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    /**
     * Only the last byte differs between calls, so events built with different values are told
     * apart only if comparison reaches inside the byte array nested in the map.
     */
    private fun params(last: Byte) =
        mapOf("ids" to listOf(1, 2), "bytes" to byteArrayOf(1, last), "nested" to mapOf("a" to arrayOf(intArrayOf(3))))

    @Test
    fun analyticsEventRoundTripsAndEqualsDeeply() {
        val event = AnalyticsEvent("open", params(2))
        assertEquals(event, AnalyticsEvent.decode(event.toList()))
        assertEquals(event, AnalyticsEvent("open", params(2)))
        assertNotEquals(event, AnalyticsEvent("open", params(9)))
        // A null second element decodes to null parameters, while a one-element list has no index
        // 1 and throws.
        assertEquals(null, AnalyticsEvent.decode(listOf("open", null)).parameters)
        assertThrows(IndexOutOfBoundsException::class.java) { AnalyticsEvent.decode(listOf("open")) }
    }

    @Test
    fun deepEqualsComparesArraysListsAndMapsBySizeAndContent() {
        assertTrue(deepEquals(longArrayOf(1), longArrayOf(1)) && deepEquals(doubleArrayOf(.5), doubleArrayOf(.5)))
        // The false cases each isolate one difference: array content, array size, outer list size,
        // inner content, map size, and a missing key with sizes equal.
        assertFalse(deepEquals(intArrayOf(1), intArrayOf(2)))
        assertFalse(deepEquals(arrayOf(1), arrayOf(1, 2)))
        assertTrue(deepEquals(listOf(listOf(byteArrayOf(1))), listOf(listOf(byteArrayOf(1)))))
        assertFalse(deepEquals(listOf(listOf(1)), listOf(listOf(1), listOf(2))))
        assertFalse(deepEquals(listOf(listOf(1)), listOf(listOf(2))))
        assertFalse(deepEquals(mapOf("a" to 1), mapOf("a" to 1, "b" to 2)))
        assertFalse(deepEquals(mapOf("a" to 1), mapOf("b" to 1)))
    }

    @Test
    fun refreshSessionStartsOneSessionAndRenewsItOnlyWhenDue() {
        SessionHolder.refreshSession()
        val repository = SessionHolder.sharedSessionRepository
        assertSame(SessionRepository.getInstance(), repository)
        val id = repository.sessionId!!
        SessionHolder.refreshSession()
        // A second refresh within the timeout keeps the session id.
        assertEquals(id, repository.sessionId)
        // sessionStart has a private setter, so reflection moves it 31 minutes back, past the
        // 30-minute timeout, forcing the next refresh to start a new session.
        SessionRepository::class.java.getDeclaredField("sessionStart")
            .apply { isAccessible = true }.setLong(repository, System.currentTimeMillis() - 31 * 60_000L)
        SessionHolder.refreshSession()
        assertSame(repository, SessionHolder.sharedSessionRepository)
        assertNotEquals(id, repository.sessionId)
    }

    @Test
    fun nameResolverReadsClassIdsAndNames() {
        val strings = listOf("kotlin/collections/List", "Outer.Local", "size", "<init>")
        val resolver = object : NameResolver {
            override fun getString(index: Int) = strings[index]
            override fun getQualifiedClassName(index: Int) = strings[index]
            override fun isLocalClassName(index: Int) = index == 1
        }
        val list = resolver.readClassId(0)
        // The slash-separated name reads back as a dotted class name, and only index 1, marked
        // local, gives a local class id.
        assertEquals("kotlin.collections.List" to false, list.asSingleFqName().asString() to list.isLocal)
        assertTrue(resolver.readClassId(1).isLocal)
        assertEquals(Name.identifier("size"), resolver.readName(2))
        assertTrue(resolver.readName(3).isSpecial)
    }

    /**
     * A suspend lambda with a receiver is also a function of (receiver, continuation); the cast
     * gives it the two-argument form that startCoroutine and runUndispatched take here.
     */
    private fun block(body: suspend Any?.() -> Any?) = body as (Any?, Any?) -> Any?

    @Test
    fun startCoroutineRunsAtOnceAndResumesWithResultFailureOrLater() {
        val results = mutableListOf<Result<Any?>>()
        val completion = Continuation<Any?>(EmptyCoroutineContext) { results += it }
        var saved: Continuation<Any?>? = null
        val plain: (Any?, Any?) -> Any? = { _, _ -> 5 }
        with(CoroutineStarter) {
            block { Thread.currentThread() }.startCoroutine(null, completion)
            // The result is recorded before startCoroutine returns, and on this thread, so the
            // block ran at once.
            assertEquals(Result.success(Thread.currentThread()), results.removeAt(0))
            plain.startCoroutine(null, completion)
            assertEquals(Result.success(5), results.removeAt(0))
            block { error("boom") }.startCoroutine(null, completion)
            assertEquals("boom", results.removeAt(0).exceptionOrNull()!!.message)
            // The block suspends after saving its continuation, so nothing is recorded until it is
            // resumed with 7.
            block { suspendCoroutine { saved = it } }.startCoroutine(null, completion)
            assertTrue(results.isEmpty())
            saved!!.resume(7)
            assertEquals(listOf(Result.success(7)), results)
        }
    }

    /**
     * A fresh scope for each case, so a cancellation in one never reaches another.
     */
    private fun scope() = ScopeCoroutine<Any?>(EmptyCoroutineContext, Continuation(EmptyCoroutineContext) {})

    @Test
    fun runUndispatchedReturnsSuspendsOrRethrows() = with(CoroutineStarter) {
        assertEquals(5, scope().runUndispatched(null) { _, _ -> 5 })
        assertSame(COROUTINE_SUSPENDED, scope().runUndispatched(null, block { suspendCoroutine<Any?> {} }))
        assertThrows(IllegalStateException::class.java) { scope().runUndispatched(null, block { error("boom") }) }
        Unit
    }

    @Test
    fun runUndispatchedCatchingAbsorbsOnlyItsOwnTimeout() = with(CoroutineStarter) {
        val own = scope()
        // Cancelling with a timeout owned by this same scope is absorbed and the block's 5 is
        // returned, but a thrown error still propagates.
        assertEquals(5, own.runUndispatchedCatching(null) { _, _ -> own.cancel(TimeoutCancellationException("t", own)); 5 })
        val ownThenThrow = scope()
        assertThrows(IllegalStateException::class.java) {
            ownThenThrow.runUndispatchedCatching(null) { _, _ ->
                ownThenThrow.cancel(TimeoutCancellationException("t", ownThenThrow)); error("boom")
            }
        }
        val other = scope()
        // A timeout whose coroutine is another Job is rethrown as the very same instance.
        val timeout = TimeoutCancellationException("t", Job())
        assertSame(timeout, assertThrows(TimeoutCancellationException::class.java) {
            other.runUndispatchedCatching(null) { _, _ -> other.cancel(timeout); 5 }
        })
        Unit
    }

    @Test
    fun produceRunsAwaitCloseBlockOnCloseAndOnCancelButNotFromAnotherJob() {
        runBlocking {
            val log = mutableListOf<String>()
            lateinit var sender: SendChannel<Int>
            // onCompletion logs the cause, so the expected order shows awaitClose2's block runs
            // before the producer completes.
            val closed = produce<Int>(onCompletion = { log += "done $it" }) {
                sender = channel
                send(1)
                awaitClose2 { log += "closed" }
            }
            assertEquals(1, closed.receive())
            // Closing from outside fires invokeOnClose, resuming awaitClose2 and running its
            // block; completion follows with a null cause.
            sender.close()
            (closed as Job).join()
            assertEquals(listOf("closed", "done null"), log)

            log.clear()
            val cancelled = produce<Int>(onCompletion = { log += "done ${it is CancellationException}" }) {
                awaitClose2 { log += "closed" }
            }
            // yield lets the producer start and suspend inside awaitClose2; cancelling a producer
            // that has not started would skip its body and log no "closed".
            yield()
            cancelled.cancel()
            (cancelled as Job).join()
            assertEquals(listOf("closed", "done true"), log)

            log.clear()
            val other = produce<Int> {
                // coroutineScope runs the call under a new Job, so awaitClose2's check fails with
                // IllegalStateException before its block can log.
                val failure = runCatching { coroutineScope { awaitClose2 { log += "closed" } } }.exceptionOrNull()
                log += failure!!.javaClass.simpleName
            }
            (other as Job).join()
            assertEquals(listOf("IllegalStateException"), log)
        }
    }
}
