/*
 * Tests the Spring AOP logging. A context with LogItAspect proxies Greeter, annotated on the
 * class, and Counter, annotated on one method. Captured checks the begin and end lines, LogValue
 * rendering of arguments and results, the id prefix and level, and plain pass-through when the
 * level is disabled. The file also calls DefaultLogItLogger without Spring, reads metadata through
 * an interface method, and compares a code-built LogIt with real annotations.
 */
package de.zenlevio.logging.springaop

import ch.qos.logback.classic.Level
import de.zenlevio.logging.Captured
import de.zenlevio.logging.LogLevel
import de.zenlevio.logging.requestid.RequestIdService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy

/**
 * A shared instance, so tests can assert that the very same exception comes back.
 */
val failure = IllegalArgumentException("bad")

/**
 * An unannotated interface, used to check that metadata is read from Greeter's override.
 */
interface Named {
    fun name(first: String): String
}

@LogIt
open class Greeter : Named {
    /**
     * The result is clipped at 12. The name argument is logged, while times shows only as a
     * placeholder.
     */
    @LogValue(limit = 12)
    open fun greet(@LogValue name: String, times: Int): String = "hello $name".repeat(times)

    open fun fail(): String = throw failure

    @LogValue
    override fun name(@LogValue first: String) = first
}

open class Counter {
    /**
     * Only count is annotated, with prefix c at INFO.
     */
    @LogIt(prefix = "c", level = LogLevel.INFO)
    open fun count(): String = RequestIdService.currentId()
}

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
open class AopConfig {
    @Bean
    open fun aspect() = LogItAspect()

    @Bean
    open fun greeter() = Greeter()

    @Bean
    open fun counter() = Counter()
}

class LogItAspectTest {
    private val context = AnnotationConfigApplicationContext(AopConfig::class.java)
    private val greeter = context.getBean(Greeter::class.java)
    private val counter = context.getBean(Counter::class.java)

    /**
     * Waits for count lines and masks their durations.
     */
    private fun lines(captured: Captured, count: Int) =
        captured.await(count).map { it.formattedMessage.replace(Regex("in \\d+ ms"), "in N ms") }

    @Test
    fun `logs begin and end of each call of a LogIt class, with LogValue arguments and result`() =
        Captured(Greeter::class.java.name, Level.DEBUG).use { captured ->
            assertEquals("hello annhello ann", greeter.greet("ann", 2))
            assertSame(failure, assertThrows(IllegalArgumentException::class.java) { greeter.fail() })
            // The argument not marked with LogValue shows as <...>. A thrown exception replaces
            // the result in the end line.
            assertEquals(
                listOf(
                    "Begin String greet(String, int)\n  [ann, <...>]",
                    "End String greet(String, int) returned in N ms returned hello annh...",
                    "Begin String fail()",
                    "End String fail() returned in N ms with exception class java.lang.IllegalArgumentException: bad",
                ),
                lines(captured, 4)
            )
        }

    @Test
    fun `a LogIt method logs under its prefix and level, and a disabled level just runs it`() {
        Captured(Counter::class.java.name, Level.INFO).use { captured ->
            val id = counter.count()
            // count returns the id that is current during the call, which carries the c prefix.
            // Both lines carry that id in their MDC.
            assertTrue(id.matches(Regex("${RequestIdService.appId}-c\\d+")), id)
            val events = captured.await(2)
            assertEquals(listOf(Level.INFO, Level.INFO), events.map { it.level })
            assertEquals(listOf(id, id), events.map { it.mdcPropertyMap["requestId"] })
        }
        Captured(Counter::class.java.name, Level.WARN).use { captured ->
            assertEquals(RequestIdService.appId, counter.count())
            assertEquals(listOf<Any>(), captured.await())
        }
    }

    @Test
    fun `DefaultLogItLogger calls the method itself and rethrows its own exception`() {
        // Without a proxy, handleCall invokes the method reflectively on the target. fail's own
        // exception comes back rather than a reflection wrapper.
        val logger = DefaultLogItLogger()
        val target = Greeter()
        val greet = Greeter::class.java.getMethod("greet", String::class.java, Int::class.java)
        assertEquals("hello bob", logger.handleCall(target, greet, arrayOf("bob", 1)))
        assertSame(failure, assertThrows(IllegalArgumentException::class.java) {
            logger.handleCall(target, Greeter::class.java.getMethod("fail"), arrayOf())
        })
        // With no method, the lambda is called instead and its result is returned.
        assertEquals("next", logger.handleCall(target, null) { "next" })
    }

    @Test
    fun `method meta reads the target's annotations, else the defaults`() {
        // The interface method is passed in, but Greeter's override supplies LogValue on the
        // result and on first, with the default limit of 1000.
        val meta = LogItMethodMetaService.methodMeta(Greeter::class.java, Named::class.java.getMethod("name", String::class.java))
        assertEquals(1000, meta.logReturn?.limit)
        assertEquals(1, meta.logValues?.size)
        val count = LogItMethodMetaService.methodMeta(Counter::class.java, Counter::class.java.getMethod("count"))
        // count has no LogValue anywhere, so both fields are null rather than lists of nulls.
        assertNull(count.logValues)
        assertNull(count.logReturn)
        // Neither toString nor Counter carries LogIt, so the defaults apply.
        val none = LogItMethodMetaService.methodMeta(Counter::class.java, Counter::class.java.getMethod("toString"))
        assertEquals(LogItMethodMetaServiceAnnotationImpl(), none.annotation)
    }

    @Test
    fun `a LogIt made in code equals a real one with the same values`() {
        val real = Counter::class.java.getMethod("count").getAnnotation(LogIt::class.java)
        val made = LogItMethodMetaServiceAnnotationImpl("c", LogLevel.INFO, 1000)
        // equals holds in both directions, and hashCode and annotationType agree, so real and made
        // annotations can be mixed as the Annotation contract requires.
        assertEquals(made, real)
        assertEquals(real, made)
        assertEquals(real.hashCode(), made.hashCode())
        assertEquals(real.annotationClass.java, made.annotationType())
        // Greeter's bare @LogIt equals the implementation built with no arguments.
        assertEquals(Greeter::class.java.getAnnotation(LogIt::class.java), LogItMethodMetaServiceAnnotationImpl())
        assertNotEquals(made, LogItMethodMetaServiceAnnotationImpl("c", LogLevel.DEBUG, 1000))
    }
}
