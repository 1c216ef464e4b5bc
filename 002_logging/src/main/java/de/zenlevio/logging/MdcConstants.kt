package de.zenlevio.logging

/**
 * MDC (Mapped Diagnostic Context) key names for request-scoped logging context.
 */

// Request correlation
/** Unique ID for correlating all log messages within a single request */
const val MDC_REQUEST_ID = "requestId"
/** Sequence number within a request */
const val MDC_SEQUENCE = "seq"

// Request timing
/** Duration of the request */
const val MDC_DURATION = "duration"

// HTTP details
/** HTTP method (GET, POST, etc.) */
const val MDC_HTTP_METHOD = "httpMethod"
/** Request path */
const val MDC_HTTP_PATH = "httpPath"
/** HTTP response status code */
const val MDC_HTTP_STATUS = "httpStatus"
/** Request body size in bytes */
const val MDC_HTTP_REQUEST_BYTES = "httpRequestBytes"
/** Response body size in bytes */
const val MDC_HTTP_RESPONSE_BYTES = "httpResponseBytes"
