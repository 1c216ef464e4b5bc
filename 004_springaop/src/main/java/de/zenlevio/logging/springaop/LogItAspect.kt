/*
 * Sends public methods that carry LogIt, or that are declared in a type carrying it, to a
 * LogItLogger. The aspect passes a callback that proceeds with the intercepted call.
 */
package de.zenlevio.logging.springaop

import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature

@Aspect
class LogItAspect(val logger: LogItLogger = DefaultLogItLogger()) {

    @Pointcut("execution(public * *(..))")
    fun publicMethod() {
    }

    /**
     * A type-level annotation covers every public method of that type that carries none itself.
     */
    @Around("publicMethod() && @within(logIt) && !@annotation(de.zenlevio.logging.springaop.LogIt)")
    fun handleType(joinPoint: ProceedingJoinPoint, logIt: LogIt): Any? {
        return handle(joinPoint)
    }

    /**
     * Methods with their own LogIt are handled only here, so each call is advised once.
     */
    @Around("publicMethod() && @annotation(logIt)")
    fun handleMethod(joinPoint: ProceedingJoinPoint, logIt: LogIt): Any? {
        return handle(joinPoint)
    }

    fun handle(joinPoint: ProceedingJoinPoint): Any? {
        // A signature that is not a MethodSignature yields a null method, and DefaultLogItLogger
        // then simply proceeds.
        return logger.handleCall(
            joinPoint.target,
            (joinPoint.signature as? MethodSignature)?.method,
            joinPoint.args
        ) { joinPoint.proceed() }
    }

}
