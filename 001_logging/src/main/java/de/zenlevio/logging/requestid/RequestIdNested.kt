/*
 * Child request id extending its parent's text; each instance numbers its own children from zero
 * atomically.
 */
package de.zenlevio.logging.requestid

import de.zenlevio.logging.RequestId
import java.util.concurrent.atomic.AtomicLong

class RequestIdNested(val parent: RequestId, val prefix: String, val id: Long) : RequestId {
    val lastChildId = AtomicLong(0)
    override fun id(): String {
        // Parent "ab", prefix "q" and id 2 give "ab-q2".
        return "${parent.id()}-${prefix}$id"
    }
    override fun child(prefix: String): RequestIdNested {
        return RequestIdNested(this, prefix, lastChildId.getAndIncrement())
    }
}
