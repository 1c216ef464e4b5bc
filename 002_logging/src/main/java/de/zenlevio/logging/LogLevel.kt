package de.zenlevio.logging

import kotlin.math.max
import kotlin.math.min

/**
 * Log levels with numeric hierarchy for comparison and filtering.
 *
 * Lower ordinal = more verbose, from [ALL] to least verbose ([OFF]).
 * - [ALL]: Deprecated, use [TRACE]; the most verbose level.
 * - [TRACE]: Fine-grained debugging information.
 * - [DEBUG]: Debugging information for development.
 * - [INFO]: General informational messages.
 * - [WARN]: Warning messages (recoverable issues).
 * - [ERROR]: Error messages (failures).
 * - [OFF]: No logging at all.
 */
enum class LogLevel {
    @Deprecated("Deprecated, use TRACE")
    ALL,
    /**
     * worse() caps at entries.size - 2, which is ERROR only while OFF stays last, so OFF.worse()
     * returns ERROR; isEnabled also relies on this order.
     */
    TRACE, DEBUG, INFO, WARN, ERROR, OFF;

    /** Returns the next worse (less verbose) log level, at most ERROR. */
    fun worse() = entries[min(ordinal + 1, entries.size - 2)]
    /** Returns the next finer (more verbose) log level, or ALL if already at the finest. */
    fun finer() = entries[max(ordinal - 1, 0)]
}
