package de.zenlevio.logging

/**
 * Header names for correlating requests across service boundaries.
 */

/** Header carrying a unique correlation ID for tracing requests across services */
const val HEADER_CORRELATION_ID = "Correlation-ID"
