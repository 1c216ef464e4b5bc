/*
 * Adapts a Logback Logger to Log by translating levels in both directions. Each enabled message is
 * numbered from a shared counter and written by a coroutine launched on the given scope.
 */
package de.zenlevio.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import de.zenlevio.logging.coroutines.LoggingContext
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LogLogback(
    private val original: Logger,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : Log {

    companion object {
        /**
         * Shared by every instance and starting at 1, so numbers are unique across all loggers.
         */
        val seed = AtomicLong(1)
    }

    override val name: String get() = original.name

    /**
     * The ranges overlap at their ends and the first match wins, so exact Logback levels map to
     * themselves and values between round up: 10000 gives DEBUG, 15000 gives INFO.
     */
    override val level: LogLevel get() = when (original.effectiveLevel.levelInt) {
        in Int.MIN_VALUE..Level.ALL_INT -> LogLevel.ALL
        in Level.ALL_INT..Level.TRACE_INT -> LogLevel.TRACE
        in Level.TRACE_INT..Level.DEBUG_INT -> LogLevel.DEBUG
        in Level.DEBUG_INT..Level.INFO_INT -> LogLevel.INFO
        in Level.INFO_INT..Level.WARN_INT -> LogLevel.WARN
        in Level.WARN_INT..Level.ERROR_INT -> LogLevel.ERROR
        else -> LogLevel.OFF
    }

    fun logbackLevel(level: LogLevel) = when (level) {
        LogLevel.ALL -> Level.ALL
        LogLevel.TRACE -> Level.TRACE
        LogLevel.DEBUG -> Level.DEBUG
        LogLevel.INFO -> Level.INFO
        LogLevel.WARN -> Level.WARN
        LogLevel.ERROR -> Level.ERROR
        LogLevel.OFF -> Level.OFF
    }

    override fun log(level: LogLevel, t: Throwable?, msg: () -> String) {
        val lvl = logbackLevel(level)
        // Checked first, so disabled levels neither take a sequence number nor launch a coroutine.
        if (original.isEnabledFor(lvl)) {
            // each message is written asynchronously, tagged with a running sequence number
            val seq = seed.getAndIncrement().toString()
            scope.launch(LoggingContext(MDC_SEQUENCE to seq)) {
                // The message lambda runs here, inside the coroutine, possibly after the caller
                // has returned.
                original.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(lvl), msg(), null, t)
            }
        }
    }
}
