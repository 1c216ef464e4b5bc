package de.zenlevio.logging

/**
 * A request ID with support for hierarchical child IDs.
 */
interface RequestId {
    /** Returns the current request ID value. */
    fun id(): String
    /** Creates a child request ID scoped to this ID. */
    fun child(prefix: String = ""): RequestId
}
