package de.zenlevio.utils

/**
 * This throwable and each of its causes, outermost first, each as its toString(), joined by
 * [separator].
 */
fun Throwable.exceptionMessages(separator: String): String =
    generateSequence(this) { it.cause }.joinToString(separator)
