/*
 * Tests the Log from LogFactory against real Logback loggers through Captured. It checks that
 * there is one instance per name, and that writes are asynchronous and carry the caller's MDC, a
 * sequence number, the request id and the throwable. It also checks level queries that follow
 * Logback's effective level, and the finest and all helpers, which pick a level from several lazy
 * messages. Each writing test opens Captured on the logger name, logs, then calls await so that
 * the background events are present and sorted by seq before it asserts.
 */
package de.zenlevio.logging

import ch.qos.logback.classic.Level
import de.zenlevio.logging.requestid.RequestIdService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC

/**
 * A lookup by this class's name must return the same Log as this delegated property.
 */
class LogOwner {
    val log by logFactory()
}

class LogTest {
    /**
     * Every test uses this name, so Captured on it also sees the events of LogOwner's log.
     */
    private val name = LogOwner::class.java.name

    @Test
    fun `one Log per name, however it is asked for`() {
        val log = LogFactory.getLogger(name)
        assertSame(log, LogFactory.getLogger(LogOwner::class.java))
        assertSame(log, LogFactory.getLogger(LogOwner::class))
        assertSame(log, LogOwner().log)
        assertEquals(name, log.name)
        // An anonymous object still gets a Log, named after its Java class.
        val anonymous = object { val log by logFactory() }
        assertEquals(anonymous.javaClass.name, anonymous.log.name)
    }

    @Test
    fun `writes asynchronously with MDC, seq, request id and throwable, and skips disabled levels`() =
        Captured(name, Level.INFO).use { captured ->
            val log = LogFactory.getLogger(name)
            // This is set only if the debug lambda runs. At INFO it must stay false, which shows
            // that disabled messages are never built.
            var evaluated = false
            val error = IllegalStateException("boom")
            // The user entry is removed before await. The background events can carry u1 only if
            // the MDC was copied at the moment of each call.
            MDC.put("user", "u1")
            // The block returns its request id. Both events must carry it, even though they may be
            // written after the block has closed.
            val id = RequestIdService.id("t").use { id ->
                log.debug { evaluated = true; "hidden" }
                log.info { "first" }
                log.log(LogLevel.ERROR, error) { "second" }
                id.id()
            }
            MDC.remove("user")
            val events = captured.await()
            assertEquals(listOf("first", "second"), events.map { it.formattedMessage })
            assertEquals(listOf(Level.INFO, Level.ERROR), events.map { it.level })
            assertTrue(events.all { it.mdcPropertyMap["user"] == "u1" && it.mdcPropertyMap["requestId"] == id })
            // Consecutive calls get seq values one apart. Because await sorts by seq, events[0] is
            // the first call.
            assertEquals(events[0].mdcPropertyMap["seq"]!!.toLong() + 1, events[1].mdcPropertyMap["seq"]!!.toLong())
            assertNull(events[0].throwableProxy)
            assertEquals("boom", events[1].throwableProxy.message)
            assertFalse(evaluated)
            // No event was written on the test thread.
            assertTrue(events.none { it.threadName == Thread.currentThread().name })
        }

    @Test
    fun `each level method writes at its Logback level`() = Captured(name, Level.TRACE).use { captured ->
        val log = LogFactory.getLogger(name)
        log.trace { "t" }
        log.debug { "d" }
        log.info { "i" }
        log.warn { "w" }
        log.error { "e" }
        // A set checks only that each of the five Logback levels appears.
        assertEquals(
            setOf(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR),
            captured.await().map { it.level }.toSet()
        )
    }

    @Test
    fun `level follows the effective Logback level`() {
        // The child name has no level of its own, so its level must follow the parent level that
        // Captured sets.
        val log = LogFactory.getLogger("$name.child")
        val levels = mapOf(
            Level.ALL to LogLevel.ALL, Level.TRACE to LogLevel.TRACE, Level.DEBUG to LogLevel.DEBUG,
            Level.INFO to LogLevel.INFO, Level.WARN to LogLevel.WARN, Level.ERROR to LogLevel.ERROR,
            Level.OFF to LogLevel.OFF
        )
        for ((logback, expected) in levels) {
            // Captured sets the level in init, and close only detaches the appender, so each loop
            // pass simply overrides the previous level.
            Captured(name, logback).use { assertEquals(expected, log.level) }
        }
        Captured(name, Level.INFO).use {
            assertEquals(
                listOf(false, false, true, true, true),
                listOf(log.isTraceEnabled(), log.isDebugEnabled(), log.isInfoEnabled(), log.isWarnEnabled(), log.isErrorEnabled())
            )
            // At INFO, OFF is expected to count as enabled.
            assertTrue(log.isEnabled(LogLevel.OFF))
        }
    }

    @Test
    fun `finest writes one entry at the finest enabled level given`() = Captured(name, Level.INFO).use { captured ->
        val log = LogFactory.getLogger(name)
        // At INFO, trace is disabled. Of info and error, the finest one, info, is written alone.
        log.finest(trace = { "trace" }, info = { "info" }, error = { "error" })
        // Only debug is given, and it is disabled, so this call writes nothing.
        log.finest(debug = { "debug" })
        val events = captured.await()
        assertEquals(listOf("info"), events.map { it.formattedMessage })
        assertEquals(Level.INFO, events[0].level)
    }

    @Test
    fun `all joins the enabled messages at the coarsest level`() = Captured(name, Level.DEBUG).use { captured ->
        val log = LogFactory.getLogger(name)
        // At DEBUG, warn and debug are joined into one entry at WARN, the coarsest of the two. The
        // trace lambda would throw if it were called.
        log.all(warn = { "w" }, debug = { "d" }, trace = { error("not enabled") })
        log.all(trace = { "t" })
        val events = captured.await()
        // Each further message starts on a new line indented by two spaces.
        assertEquals(listOf("w\n  d"), events.map { it.formattedMessage })
        assertEquals(Level.WARN, events[0].level)
    }

    @Test
    fun `worse stops at ERROR and finer at ALL`() {
        // worse steps one level toward ERROR and finer one level toward ALL. Both stop at their
        // ends, and OFF.worse() gives ERROR.
        assertEquals(LogLevel.DEBUG, LogLevel.TRACE.worse())
        assertEquals(LogLevel.ERROR, LogLevel.ERROR.worse())
        assertEquals(LogLevel.ERROR, LogLevel.OFF.worse())
        assertEquals(LogLevel.WARN, LogLevel.ERROR.finer())
        assertEquals(LogLevel.ALL, LogLevel.ALL.finer())
    }
}
