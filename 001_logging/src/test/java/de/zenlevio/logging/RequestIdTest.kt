/*
 * Tests request ids from RequestIdService and how LoggingContext carries them. Ids nest under the
 * current id with a prefix and a counter per parent. They are mirrored to the MDC key requestId,
 * step back on close and pass to new threads. LoggingContext brings the caller's MDC and id into a
 * coroutine on another thread and leaves that thread's own MDC in place afterwards.
 */
package de.zenlevio.logging

import de.zenlevio.logging.coroutines.LoggingContext
import de.zenlevio.logging.requestid.RequestIdService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC

class RequestIdTest {

    @Test
    fun `ids nest, follow the MDC, step back on close and pass to new threads`() {
        val appId = RequestIdService.appId
        RequestIdService.id("a").use { outer ->
            assertTrue(outer.id().matches(Regex("$appId-a\\d+")), outer.id())
            RequestIdService.id("b").use { inner ->
                assertEquals("${outer.id()}-b0", inner.id())
                assertEquals(inner.id(), RequestIdService.currentId())
                assertEquals(inner.id(), MDC.get("requestId"))
            }
            RequestIdService.id("b").use { assertEquals("${outer.id()}-b1", it.id()) }
            assertEquals(outer.id(), MDC.get("requestId"))
            var seen = ""
            // A thread started inside the block sees the outer id.
            thread { seen = RequestIdService.currentId() }.join()
            assertEquals(outer.id(), seen)
        }
        // Once every id is closed, both the current id and the MDC fall back to the app id.
        assertEquals(appId, RequestIdService.currentId())
        assertEquals(appId, MDC.get("requestId"))
    }

    @Test
    fun `LoggingContext carries MDC and request id to another thread and restores its own`() {
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()
        // The executor's only thread holds its own MDC entry. That entry must be hidden inside the
        // coroutine and back once the coroutine is done.
        executor.submit { MDC.put("own", "x") }.get()
        MDC.put("user", "u1")
        RequestIdService.id("c").use { id ->
            val pairs = runBlocking(LoggingContext("k" to "v")) {
                withContext(dispatcher) { listOf(MDC.get("user"), MDC.get("k"), MDC.get("own"), RequestIdService.currentId()) }
            }
            // Inside the coroutine, the caller's user and the extra pair k are visible, own is
            // not, and the id matches.
            assertEquals(listOf("u1", "v", null, id.id()), pairs)
            // LoggingContext with no pairs, added to the dispatcher, still carries the caller's
            // MDC and id.
            val bare = runBlocking { withContext(dispatcher + LoggingContext()) { MDC.get("user") to RequestIdService.currentId() } }
            assertEquals("u1" to id.id(), bare)
        }
        MDC.remove("user")
        val after = executor.submit<List<String?>> { listOf(MDC.get("own"), MDC.get("user"), RequestIdService.currentId()) }.get()
        // Afterwards the executor thread has own again, no user, and the app id as its current id.
        assertEquals(listOf("x", null, RequestIdService.appId), after)
        dispatcher.close()
    }
}
