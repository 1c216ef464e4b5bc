/*
 * Tree top: its id is the fixed root string, and it numbers its direct children from zero
 * atomically.
 */
package de.zenlevio.logging.requestid

import de.zenlevio.logging.RequestId
import java.util.concurrent.atomic.AtomicLong

class RequestIdRoot(val rootId: String) : RequestId {
    val lastChildId = AtomicLong(0)
    override fun id() = rootId
    override fun child(prefix: String) = RequestIdNested(this, prefix, lastChildId.getAndIncrement())
}
