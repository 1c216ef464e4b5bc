/*
 * Holds per-method logging data, with one optional logValues entry per parameter index.
 */
package de.zenlevio.logging.springaop

import java.lang.reflect.Method

data class LogItMethodMeta(
    val method: Method, val annotation: LogIt, val signature: String, val logValues: List<LogValue?>?, val logReturn: LogValue?
)
