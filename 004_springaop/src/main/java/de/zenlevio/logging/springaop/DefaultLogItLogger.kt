/*
 * Wraps an intercepted call with begin and end log lines. It picks a logger for the target's class
 * and looks up per-method metadata for the class behind any proxy. When the annotation's level is
 * disabled, the call runs without logging. Otherwise the call runs inside a request id scope and
 * is timed, and its result or exception is logged afterwards.
 */
package de.zenlevio.logging.springaop

import de.zenlevio.logging.Log
import de.zenlevio.logging.LogFactory
import de.zenlevio.logging.LogUtils.asLog
import de.zenlevio.logging.requestid.RequestIdService
import org.springframework.aop.framework.AopProxyUtils
import java.lang.reflect.Method

class DefaultLogItLogger : LogItLogger {

    /**
     * A null method gives no metadata to look up, so the call proceeds unlogged.
     */
    override fun handleCall(target: Any, method: Method?, args: Array<Any?>, next: () -> Any?) =
        if (method != null)
            handleMethod(target, method, args, next)
        else
            next()

    private fun handleMethod(target: Any, method: Method, args: Array<Any?>, next: () -> Any?): Any? {
        val log = LogFactory.getLogger(target::class)
        // ultimateTargetClass looks past Spring proxies, so metadata is looked up for the real
        // class.
        val meta = LogItMethodMetaService.methodMeta(AopProxyUtils.ultimateTargetClass(target), method)
        return if (log.isEnabled(meta.annotation.level)) this.method(log, meta, args, next) else next()
    }

    private fun method(log: Log, meta: LogItMethodMeta, args: Array<Any?>, next: () -> Any?): Any? {
        // The id opened here is closed by use whether the call returns or throws, after the end
        // line has been logged.
        return RequestIdService.id(meta.annotation.prefix).use {
            val start = System.currentTimeMillis()
            var result: Any? = null
            var exception: Exception? = null
            methodStart(log, meta, args)
            try {
                result = next()
                result
            } catch (e: Exception) {
                exception = e
                // Rethrown unchanged; the finally block still logs the end line with this
                // exception.
                throw e
            } finally {
                val duration = System.currentTimeMillis() - start
                methodEnd(log, meta, result, exception, duration)
            }
        }
    }

    private fun methodStart(log: Log, meta: LogItMethodMeta, args: Array<Any?>) {
        // Entries match args by index, and a null LogValue or a null argument prints <...>. For
        // example, args ("a", 5) with logValues [lv, null] print "a" through asLog, then <...>. A
        // null logValues list leaves out the parameter line.
        val params =
            meta.logValues?.mapIndexed { n, lv ->
                lv?.let { args[n]?.asLog(lv.limit) } ?: "<...>"
            }
        log.log(meta.annotation.level) { "Begin ${meta.signature}${params?.let { "\n  $it" } ?: ""}" }
    }

    private fun methodEnd(log: Log, meta: LogItMethodMeta, result: Any?, exception: Exception?, duration: Long) {
        // An exception takes precedence over the result, and the result is shown only when
        // logReturn is set.
        val info = (
                exception?.let { " with exception ${it.javaClass}: ${it.message}" }
                    ?: meta.logReturn?.let { " returned ${result.asLog(it.limit)}" } ?: ""
                )
        log.log(meta.annotation.level) { "End ${meta.signature} returned in $duration ms$info" }
    }

}
