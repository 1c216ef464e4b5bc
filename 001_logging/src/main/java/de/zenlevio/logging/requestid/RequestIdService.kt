/*
 * Tracks each thread's request id as a tree under one root named by a random hex app id, and
 * copies every change into the MDC. id opens a child of the current id and returns a handle whose
 * close moves back to the parent; threads created later inherit the current value.
 */
package de.zenlevio.logging.requestid

import de.zenlevio.logging.MDC_REQUEST_ID
import de.zenlevio.logging.RequestId
import java.util.Random
import org.slf4j.MDC

object RequestIdService {

    val appId = Integer.toHexString(Random().nextInt())

    val root = RequestIdRoot(appId)

    val current = InheritableThreadLocal<RequestId?>()

    fun id(prefix: String = ""): ClosableId {
        open(prefix)
        return ClosableId(current())
    }

    fun current(): RequestId {
        // Falls back to the root when this thread has no id set.
        return current.get() ?: root
    }

    fun currentId(): String {
        return current().id()
    }

    internal fun open(prefix: String): RequestId {
        val id = current().child(prefix)
        set(id)
        return id
    }

    internal fun close(): RequestId {
        val parent: RequestId = (current() as? RequestIdNested)?.parent ?: root
        set(parent)
        return parent
    }

    internal fun set(requestId: RequestId) {
        current.set(requestId)
        MDC.put(MDC_REQUEST_ID, currentId())
    }

    class ClosableId(val original: RequestId) : RequestId by original, AutoCloseable {
        override fun close() {
            // switches the service back to the parent request id
            RequestIdService.close()
        }
    }
}
