package de.zenlevio.logging.springaop

import de.zenlevio.logging.LogUtils.asLog
import java.lang.reflect.Method
import org.springframework.aop.support.AopUtils

object LogItMethodMetaService {

    /**
     * Reads the annotations from [method] as [targetClass] declares it, since Spring may hand in
     * an interface's method. Without any `@LogIt` the defaults apply.
     */
    fun methodMeta(targetClass: Class<*>, method: Method): LogItMethodMeta {
        val target = AopUtils.getMostSpecificMethod(method, targetClass)
        val annotation = target.getAnnotation(LogIt::class.java)
            ?: targetClass.getAnnotation(LogIt::class.java)
            ?: LogItMethodMetaServiceAnnotationImpl()
        val logValues = target.parameters.map { it.getAnnotation(LogValue::class.java) }
        return LogItMethodMeta(
            target, annotation, target.asLog(),
            logValues.takeIf { values -> values.any { it != null } }, target.getAnnotation(LogValue::class.java)
        )
    }
}
