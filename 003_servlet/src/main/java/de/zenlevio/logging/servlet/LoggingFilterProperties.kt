/*
 * Settings for the logging filter: log level, request-id prefix and ignored URI patterns.
 */
package de.zenlevio.logging.servlet

import de.zenlevio.logging.LogLevel

class LoggingFilterProperties(
    var level: LogLevel = LogLevel.INFO,
    var prefix: String = "h",
    var ignoreRegexs: List<String> = listOf()
)
