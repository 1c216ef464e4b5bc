package de.zenlevio.logging.springaop

import de.zenlevio.logging.LogLevel

/**
 * Logs the public methods of an annotated class, or an annotated method, under a child request id
 * with [prefix], at [level].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class LogIt(val prefix: String = "", val level: LogLevel = LogLevel.DEBUG, val limit: Int = 1000)
