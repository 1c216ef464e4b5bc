package de.zenlevio.logging

/**
 * A logger with multiple log levels and lazy message evaluation.
 */
interface Log {
    /** The logger name. */
    val name: String

    /** The current log level. */
    val level: LogLevel

    /** Returns `true` if the given [level] is enabled. */
    fun isEnabled(level: LogLevel) = this.level.ordinal <= level.ordinal
    /**
     * A level is enabled when it is at or after the logger's level, so a logger at INFO enables
     * INFO, WARN and ERROR but not DEBUG.
     */
    fun isTraceEnabled() = isEnabled(LogLevel.TRACE)
    fun isDebugEnabled() = isEnabled(LogLevel.DEBUG)
    fun isInfoEnabled() = isEnabled(LogLevel.INFO)
    fun isWarnEnabled() = isEnabled(LogLevel.WARN)
    fun isErrorEnabled() = isEnabled(LogLevel.ERROR)

    fun log(level: LogLevel, t: Throwable? = null, msg: () -> String)

    fun trace(t: Throwable? = null, msg: () -> String) = log(LogLevel.TRACE, t, msg)
    fun debug(t: Throwable? = null, msg: () -> String) = log(LogLevel.DEBUG, t, msg)
    fun info(t: Throwable? = null, msg: () -> String) = log(LogLevel.INFO, t, msg)
    fun warn(t: Throwable? = null, msg: () -> String) = log(LogLevel.WARN, t, msg)
    fun error(t: Throwable? = null, msg: () -> String) = log(LogLevel.ERROR, t, msg)

    /**
     * Log at the finest enabled level among the provided message lambdas.
     * Checks levels from most verbose (TRACE) to least verbose (ERROR),
     * logging at the first level that is both enabled and has a message.
     */
    fun finest(
        t: Throwable? = null,
        error: (() -> String)? = null,
        warn: (() -> String)? = null,
        info: (() -> String)? = null,
        debug: (() -> String)? = null,
        trace: (() -> String)? = null,
    ) {
        // Only the first matching branch runs, so at most one entry is written. With the logger at
        // INFO and both trace and info given, only info is logged.
        when {
            trace != null && isTraceEnabled() -> log(LogLevel.TRACE, t, trace)
            debug != null && isDebugEnabled() -> log(LogLevel.DEBUG, t, debug)
            info != null && isInfoEnabled() -> log(LogLevel.INFO, t, info)
            warn != null && isWarnEnabled() -> log(LogLevel.WARN, t, warn)
            error != null && isErrorEnabled() -> log(LogLevel.ERROR, t, error)
        }
    }

    /**
     * Log all non-null messages whose level is enabled, joined by [separator],
     * as a single entry at the level of the coarsest of these messages.
     */
    fun all(
        t: Throwable? = null,
        error: (() -> String)? = null,
        warn: (() -> String)? = null,
        info: (() -> String)? = null,
        debug: (() -> String)? = null,
        trace: (() -> String)? = null,
        separator: String = "\n  ",
    ) {
        val messages = buildList {
            // Ordered from coarsest to finest
            if (error != null && isErrorEnabled()) add(LogLevel.ERROR to error)
            if (warn != null && isWarnEnabled()) add(LogLevel.WARN to warn)
            if (info != null && isInfoEnabled()) add(LogLevel.INFO to info)
            if (debug != null && isDebugEnabled()) add(LogLevel.DEBUG to debug)
            if (trace != null && isTraceEnabled()) add(LogLevel.TRACE to trace)
        }

        // If no given message is enabled, nothing is logged; first() would also throw on an empty
        // list.
        if (messages.isNotEmpty()) {
            // Log at the coarsest (least verbose) level among the provided messages
            val (level, _) = messages.first()
            log(level, t) {
                // The message lambdas run only when log invokes this lambda. A logger at DEBUG
                // given warn and debug writes one WARN entry: warn text, separator, debug text.
                messages.mapNotNull { it.second }.joinToString(separator) { it() }

            }
        }
    }
}
