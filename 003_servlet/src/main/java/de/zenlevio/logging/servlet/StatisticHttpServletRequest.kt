/*
 * Wraps an HTTP request so that whatever the body yields through getInputStream or getReader is
 * added to a count, which the logging filter reads after the chain finishes. Each call to either
 * getter returns a new wrapper around the container's stream, and all of them add to the same
 * bytes field of the outer request.
 */
package de.zenlevio.logging.servlet

import jakarta.servlet.ReadListener
import jakarta.servlet.ServletInputStream
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper
import java.io.BufferedReader
import java.nio.CharBuffer

class StatisticHttpServletRequest(request: HttpServletRequest) : HttpServletRequestWrapper(request) {

    /**
     * Counts bytes on the stream path but characters on the reader path.
     */
    var bytes = 0
        private set

    override fun getInputStream(): ServletInputStream {
        return In(super.getInputStream())
    }

    override fun getReader(): BufferedReader {
        return Read(super.getReader())
    }

    inner class In(val wrapped: ServletInputStream) : ServletInputStream() {
        /**
         * Only read() is overridden; the inherited bulk reads of InputStream call it once per
         * byte, so they are counted too, and -1 at end of stream is not.
         */
        override fun read(): Int {
            return wrapped.read().also { if (it >= 0) bytes++ }
        }

        override fun isFinished(): Boolean = wrapped.isFinished

        override fun isReady(): Boolean = wrapped.isReady

        override fun setReadListener(readListener: ReadListener?) {
            wrapped.setReadListener(readListener)
        }
    }

    inner class Read(val wrapped: BufferedReader) : BufferedReader(wrapped) {
        override fun read(): Int {
            return wrapped.read().also { if (it >= 0) bytes++ }
        }

        override fun read(cbuf: CharArray, off: Int, len: Int): Int {
            // Only positive results are added, so -1 at end of input and 0 leave the count
            // unchanged.
            return wrapped.read(cbuf, off, len).also { if (it > 0) bytes += it }
        }

        override fun readLine(): String? = wrapped.readLine()?.also { bytes += it.length }

        override fun skip(n: Long): Long = wrapped.skip(n).also { bytes += it.toInt() }

        override fun ready(): Boolean = wrapped.ready()

        override fun markSupported(): Boolean = wrapped.markSupported()

        override fun mark(readAheadLimit: Int) {
            wrapped.mark(readAheadLimit)
        }

        override fun reset() {
            wrapped.reset()
        }

        override fun close() {
            wrapped.close()
        }

        override fun read(target: CharBuffer): Int = wrapped.read(target).also { if (it > 0) bytes += it }

        override fun read(cbuf: CharArray): Int = wrapped.read(cbuf).also { if (it > 0) bytes += it }
    }
}
