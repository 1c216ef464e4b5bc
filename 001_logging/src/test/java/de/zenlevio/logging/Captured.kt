package de.zenlevio.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.slf4j.LoggerFactory

/**
 * The events of one real Logback logger at the given level. Writes are asynchronous, so [await]
 * waits, at most 5 s, for [count] events and then for every write launched so far, and gives
 * them in the order of their `seq`.
 */
class Captured(name: String, level: Level) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(name) as Logger
    private val appender = ListAppender<ILoggingEvent>().apply { start() }

    init {
        logger.level = level
        logger.addAppender(appender)
    }

    fun await(count: Int = 0): List<ILoggingEvent> = runBlocking {
        withTimeout(5000) {
            while (events().size < count) delay(10)
            LogFactory.scope.coroutineContext.job.children.toList().joinAll()
        }
        events().sortedBy { it.mdcPropertyMap["seq"]?.toLong() }
    }

    fun events(): List<ILoggingEvent> = synchronized(appender) { appender.list.toList() }

    override fun close() {
        logger.detachAppender(appender)
    }
}
