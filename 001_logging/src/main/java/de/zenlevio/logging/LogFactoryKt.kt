/*
 * Delegates a property to the cached Log named after its owner's class.
 */
@file:JvmName("LogFactoryKt")

package de.zenlevio.logging

import kotlin.properties.ReadOnlyProperty

fun logFactory(): ReadOnlyProperty<Any?, Log> = ReadOnlyProperty { thisRef, _ ->
    LogFactory.getLogger(thisRef!!.javaClass)
}
