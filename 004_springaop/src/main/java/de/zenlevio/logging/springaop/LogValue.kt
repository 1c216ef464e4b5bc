package de.zenlevio.logging.springaop

/**
 * On a parameter, logs that argument; on a function, logs its return value; clipped to [limit].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class LogValue(val limit: Int = 1000)
