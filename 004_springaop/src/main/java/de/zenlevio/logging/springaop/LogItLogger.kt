/*
 * Declares the call-wrapping hook. The default next invokes the method reflectively and rethrows
 * the method's own exception. It returns null for a null method.
 */
package de.zenlevio.logging.springaop

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

interface LogItLogger {
    fun handleCall(
        target: Any,
        method: Method?,
        args: Array<Any?> = arrayOf(),
        next: () -> Any? = {
            try {
                method?.invoke(target, *args)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        }
    ): Any?
}
