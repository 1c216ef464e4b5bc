/*
 * Logs a begin and an end entry at the configured level around each request passed down the chain,
 * inside a request-id scope opened from the configured prefix. HTTP requests travel in counting
 * wrappers, so the end entry can report status, bytes in and out, and duration; other requests get
 * a shorter entry with protocol, port and content type. Requests skip all of this when the level
 * is disabled or their URI matches an ignore pattern.
 */
package de.zenlevio.logging.servlet

import de.zenlevio.logging.Log
import de.zenlevio.logging.LogUtils
import de.zenlevio.logging.MDC_DURATION
import de.zenlevio.logging.MDC_HTTP_METHOD
import de.zenlevio.logging.MDC_HTTP_PATH
import de.zenlevio.logging.MDC_HTTP_REQUEST_BYTES
import de.zenlevio.logging.MDC_HTTP_RESPONSE_BYTES
import de.zenlevio.logging.MDC_HTTP_STATUS
import de.zenlevio.logging.logFactory
import de.zenlevio.logging.requestid.RequestIdService
import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

class LoggingFilter(
    val properties: LoggingFilterProperties = LoggingFilterProperties()
) : Filter {

    private val log: Log by logFactory()

    /**
     * Compiled once at construction, so later changes to properties.ignoreRegexs are not seen
     * here.
     */
    val ignores = properties.ignoreRegexs.map(::Regex)

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        if (isIgnored(request)) {
            chain.doFilter(request, response)
        } else {
            handleRequest(request, response, chain)
        }
    }

    /**
     * When the level is disabled, the request goes straight down the chain with no request-id
     * scope and no wrappers; the path check applies only to HTTP requests.
     */
    private fun isIgnored(request: ServletRequest): Boolean {
        return !log.isEnabled(properties.level) ||
                (request is HttpServletRequest && isPathIgnored(request))
    }

    /**
     * containsMatchIn accepts a match anywhere in the URI: the pattern /health also ignores
     * /api/health/live, so anchor with ^ and $ to match exact paths.
     */
    private fun isPathIgnored(request: HttpServletRequest) = ignores.any { it.containsMatchIn(request.requestURI) }


    private fun handleRequest(request: ServletRequest, response: ServletResponse?, chain: FilterChain) {
        // use closes the request-id scope after the chain returns or throws, so both entries of
        // one request are logged inside it.
        RequestIdService.id(properties.prefix).use {
            if (request is HttpServletRequest) {
                handleHttp(request, response as HttpServletResponse, chain)
            } else {
                handleNonHttp(request, response, chain)
            }
        }
    }

    private fun handleNonHttp(request: ServletRequest, response: ServletResponse?, chain: FilterChain) {
        // The end entry is written in the finally block, so a request whose chain throws still
        // gets one, and the exception then propagates unchanged.
        val start = System.currentTimeMillis()
        logOtherStart(request)
        try {
            chain.doFilter(request, response)
        } finally {
            val duration = System.currentTimeMillis() - start
            logOtherEnd(request, response, duration)
        }
    }

    private fun logOtherStart(req: ServletRequest) {
        log.log(properties.level) { "Begin inbound ${otherRef(req)}" }
    }

    private fun logOtherEnd(req: ServletRequest, res: ServletResponse?, durationMillis: Long) {
        LogUtils.mdcScoped(MDC_DURATION to durationMillis.toString()) {
            log.log(properties.level) { "End inbound ${otherRef(req)} returned in $durationMillis ms" }
        }
    }

    private fun otherRef(request: ServletRequest) = "${request.protocol} on ${request.localPort}, contentType ${request.contentType}"

    private fun handleHttp(request: HttpServletRequest, response: HttpServletResponse?, chain: FilterChain) {
        val start = System.currentTimeMillis()
        // The wrappers, not the originals, go down the chain, so reads and writes by later filters
        // and the servlet are counted.
        val req = StatisticHttpServletRequest(request)
        val res = StatisticHttpServletResponse(response)
        logHttpStart(req)
        try {
            chain.doFilter(req, res)
        } finally {
            val duration = System.currentTimeMillis() - start
            logHttpEnd(req, res, duration)
        }
    }

    private fun logHttpStart(req: HttpServletRequest) {
        LogUtils.mdcScoped(
            MDC_HTTP_METHOD to req.method,
            MDC_HTTP_PATH to req.requestURI
        ) {
            // A present query string gets its ? back: a=1 becomes ?a=1, while null yields an empty
            // suffix.
            val query = req.queryString?.let { "?$it" } ?: ""
            // Built now: the write runs later, when the container may have recycled the request.
            val begin = "Begin inbound ${httpRef(req)}" + query + " with ${req.contentType}"
            log.log(properties.level) { begin }
        }
    }

    private fun logHttpEnd(req: StatisticHttpServletRequest, res: StatisticHttpServletResponse, durationMillis: Long) {
        // Status and counts are read after the chain has finished, so they cover the whole
        // exchange; each value is also placed in the MDC while the end entry is logged.
        LogUtils.mdcScoped(
            MDC_HTTP_METHOD to req.method,
            MDC_HTTP_PATH to req.requestURI,
            MDC_HTTP_STATUS to res.status.toString(),
            MDC_HTTP_REQUEST_BYTES to req.bytes.toString(),
            MDC_HTTP_RESPONSE_BYTES to res.bytes.toString(),
            MDC_DURATION to durationMillis.toString()
        ) {
            val info = "with ${res.status} ${res.contentType}, in ${req.bytes} bytes, out ${res.bytes} bytes"
            val end = "End inbound ${httpRef(req)} returned in $durationMillis ms $info"
            log.log(properties.level) { end }
        }
    }

    private fun httpRef(request: HttpServletRequest): String {
        return "${request.protocol} ${request.method} ${request.requestURI}"
    }

}
