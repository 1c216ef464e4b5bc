/*
 * Carries a captured MDC map and request id into a coroutine: each time it resumes on a thread,
 * updateThreadContext saves that thread's current pair and installs the captured one, and
 * restoreThreadContext reinstates the saved pair afterwards.
 */
package de.zenlevio.logging.coroutines

import de.zenlevio.logging.LogUtils
import de.zenlevio.logging.RequestId
import de.zenlevio.logging.requestid.RequestIdService
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import org.slf4j.MDC

class LoggingContext(
    val mdc: Map<String, String> = LogUtils.mdcMap(),
    val requestId: RequestId = RequestIdService.current()) : AbstractCoroutineContextElement(Key),
    ThreadContextElement<LoggingContextData> {

    /**
     * Overlays each given pair on the mdcMap result, so later duplicate keys win.
     */
    constructor(vararg mdcValues: Pair<String, String>, requestId: RequestId = RequestIdService.current()) : this(
        LogUtils.mdcMap().also { map -> mdcValues.forEach { (k, v) -> map[k] = v } }, requestId)

    companion object Key : CoroutineContext.Key<LoggingContext>

    override fun updateThreadContext(context: CoroutineContext): LoggingContextData {
        val oldState = LoggingContextData(LogUtils.mdcMap(), RequestIdService.current())
        setCurrent(LoggingContextData(mdc, requestId))
        return oldState
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: LoggingContextData) {
        setCurrent(oldState)
    }

    private fun setCurrent(context: LoggingContextData) {
        MDC.setContextMap(context.mdc)
        // Set after the map replacement, so the request id entry it writes into the MDC survives.
        RequestIdService.set(context.requestId)
    }
}
