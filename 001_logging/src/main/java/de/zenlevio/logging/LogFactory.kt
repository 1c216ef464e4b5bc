package de.zenlevio.logging

import ch.qos.logback.classic.LoggerContext
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.slf4j.LoggerFactory

/**
 * Create [Log] by class or name
 */
object LogFactory {
    /**
     * The cast requires Logback as the SLF4J binding; any other binding fails here with
     * ClassCastException.
     */
    internal val factory = LoggerFactory.getILoggerFactory() as LoggerContext
    /**
     * SupervisorJob keeps one failed log write from cancelling the shared scope and every later
     * write.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Unbounded, so there is exactly one Log per name for the process lifetime.
     */
    val loggers: Cache<String, Log> = Caffeine.newBuilder().build()

    fun getLogger(clazz: Class<*>) = getLogger(clazz.canonicalName ?: clazz.name)

    fun getLogger(clazz: KClass<*>) = getLogger(clazz.qualifiedName ?: clazz.simpleName ?: clazz.toString())

    /**
     * Get logger instance by name
     *
     * @param name The logger's name
     *
     * @return The [Log] backed by a logger of [factory]
     */
    fun getLogger(name: String): Log = loggers.get(name) {
        LogLogback(factory.getLogger(name), scope)
    }
}
