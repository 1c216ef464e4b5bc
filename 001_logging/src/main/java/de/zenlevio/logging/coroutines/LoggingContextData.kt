/*
 * Snapshot of an MDC map and request id, saved and restored per thread.
 */
package de.zenlevio.logging.coroutines

import de.zenlevio.logging.RequestId

data class LoggingContextData(val mdc: Map<String, String>, val requestId: RequestId)
