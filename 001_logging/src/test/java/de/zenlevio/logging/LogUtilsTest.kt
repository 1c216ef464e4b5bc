/*
 * Tests the LogUtils helpers. mdcMap must hand back a detached copy. mdcScoped must set pairs for
 * one block and undo them even when the block throws. asLog must clip long strings and collections
 * and render throwables, reflected methods and Kotlin function references.
 */
package de.zenlevio.logging

import de.zenlevio.logging.LogUtils.asLog
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC

/**
 * Its reference lets asLog render parameter names next to their types.
 */
fun greet(name: String, times: Int): String = name.repeat(times)

class LogUtilsTest {

    @Test
    fun `mdcMap is a copy`() {
        MDC.put("k", "v")
        LogUtils.mdcMap()["k"] = "changed"
        assertEquals("v", MDC.get("k"))
        MDC.remove("k")
    }

    @Test
    fun `mdcScoped sets, then restores or removes, also when the block throws`() {
        MDC.put("old", "1")
        // Inside the block, old reads 2 and new reads 3, so seen is "23". Afterwards old is back
        // to 1 and new is removed.
        val seen = LogUtils.mdcScoped("old" to "2", "new" to "3") { MDC.get("old") + MDC.get("new") }
        assertEquals("23", seen)
        assertThrows(IllegalStateException::class.java) {
            LogUtils.mdcScoped("old" to "2", "new" to "3") { error("fails") }
        }
        assertEquals("1", MDC.get("old"))
        assertNull(MDC.get("new"))
        MDC.remove("old")
    }

    @Test
    fun `asLog clips strings and collections`() {
        assertEquals("short", "short".asLog())
        val long = "x".repeat(2000).asLog()
        // 2000 characters are clipped to exactly 1000, ending in kept x characters and then three
        // dots.
        assertEquals(1000, long.length)
        assertTrue(long.endsWith("x..."))
        // A collection renders as its size, a colon and its elements, nested collections
        // recursively, and null as null. An empty list is just [0].
        assertEquals("[3: 1, null, [1: a]]", listOf(1, null, listOf("a")).asLog())
        assertEquals("[0]", emptyList<Any>().asLog())
        val clipped = (1..1000).toList().asLog(100)
        // With a limit of 100, the 1000-element list keeps its full size prefix and stays under
        // 110 characters.
        assertTrue(clipped.startsWith("[1000: 1, 2, ") && clipped.length < 110, clipped)
    }

    @Test
    fun `asLog renders throwables with causes, methods and functions`() {
        val t: Any = IllegalStateException("outer", IOException("inner"))
        assertEquals("java.lang.IllegalStateException: outer\n  Caused by: java.io.IOException: inner", t.asLog())
        val method: Any = String::class.java.getMethod("substring", Int::class.java, Int::class.java)
        assertEquals("String substring(int, int)", method.asLog())
        val function: Any = ::greet
        assertEquals("String greet(String name, int times)", function.asLog())
        assertEquals("null", null.asLog())
    }
}
