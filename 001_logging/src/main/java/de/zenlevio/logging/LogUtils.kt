package de.zenlevio.logging

import de.zenlevio.utils.exceptionMessages
import java.lang.reflect.Method
import java.lang.reflect.Type
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaType
import org.slf4j.MDC

object LogUtils {

    /**
     * Returns the actual MDC map as a clone.
     *
     * If there is no MDC map yet, an empty LinkedHashMap is installed and returned
     */
    fun mdcMap(): MutableMap<String, String> {
        // When present, this is a copy, so callers cannot change the MDC through it.
        val mdc = MDC.getCopyOfContextMap()
        return if (mdc != null) {
            mdc
        } else {
            val m = LinkedHashMap<String, String>()
            MDC.setContextMap(m)
            m
        }
    }

    fun <R> mdcScoped(vararg values: Pair<String, String>, block: () -> R): R {
        val oldValues = LinkedHashMap<String, String?>()
        try {
            // Old values are recorded inside try, so keys already changed are restored even if a
            // put fails partway.
            for ((k, v) in values) {
                oldValues[k] = MDC.get(k)
                MDC.put(k, v)
            }
            return block()
        } finally {
            // Runs even when block throws. Keys absent before the call are removed rather than
            // left set.
            for ((k, v) in oldValues) {
                if (v != null) {
                    MDC.put(k, v)
                } else {
                    MDC.remove(k)
                }
            }
        }
    }

    /**
     * Clip any object to log a string representation
     *
     * @param limit use this to calculate the actual size to call `toString()` with, useful for large [Collection]s.
     *
     * @receiver Object which string representation should be clipped
     */
    fun Any?.asLog(limit: Int = 1000): String = when (this) {
        null -> "null"
        is Collection<*> -> asLog(limit)
        is Throwable -> asLog()
        is Method -> asLog()
        is KFunction<*> -> asLog()
        else -> toString().asLog(limit)
    }

    /**
     * Returns a string representation of this list with elements separated by the specified separator.
     *
     * @param limit how much characters should be included
     *
     * @receiver List which should be converted to a string representation
     */
    fun Collection<*>.asLog(limit: Int = 1000, separator: String = ", "): String {
        // Per-item budget, e.g. limit 1000 and size 10 give max(64, 116) = 116, and size 100 gives
        // 64. It is 0 when limit ≤ 0 or the collection is empty.
        val itemLimit = if (limit > 0 && size > 0) max(64, (limit / size) + 16) else 0
        val sb = StringBuilder("[$size: ")
        for (item in this) {
            // Iteration continues, but nothing is added once the limit is reached. The result can
            // exceed limit by one item.
            if (sb.length < limit) {
                sb.append(item.asLog(itemLimit))
                sb.append(separator)
            }
        }
        // Drops the trailing separator. When no item was added it trims the header's ": ", giving
        // "[0]".
        sb.setLength(sb.length - if (sb.length > "[$size: ".length) separator.length else 2)
        sb.append("]")
        return sb.toString()
    }

    fun Throwable.asLog(separator: String = "\n  Caused by: "): String = exceptionMessages(separator = separator)

    fun Method.asLog(): String {
        val params = parameterTypes.joinToString(", ") { it.simpleName }
        return "${returnType.simpleName} $name(${params})"
    }

    fun KFunction<*>.asLog(): String {
        val params = parameters.joinToString(", ") { p -> "${p.type.javaType.simpleName()}${p.name?.run { " $this" } ?: ""}" }
        return "${returnType.javaType.simpleName()} $name($params)"
    }

    fun String.asLog(limit: Int, continuation: String = "..."): String {
        // Keeps at least 10 characters. With limit 1000, a string of 997+ characters becomes 997
        // characters plus "...".
        val l = max(10, limit - continuation.length)
        return if (length < l) {
            this
        } else {
            substring(0, min(length, l)) + continuation
        }
    }

    fun Type.simpleName() = typeName.substringAfterLast(".")
}
