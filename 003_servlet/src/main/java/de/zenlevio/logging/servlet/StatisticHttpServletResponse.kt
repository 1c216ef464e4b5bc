/*
 * Wraps an HTTP response so that output written through getOutputStream or getWriter is added to a
 * count, which the logging filter reads for its end entry. Each getter call returns a new wrapper,
 * and every wrapper adds to the one bytes field.
 */
package de.zenlevio.logging.servlet

import jakarta.servlet.ServletOutputStream
import jakarta.servlet.WriteListener
import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpServletResponseWrapper
import java.io.PrintWriter

class StatisticHttpServletResponse(response: HttpServletResponse?) : HttpServletResponseWrapper(response) {

    var bytes = 0
        private set

    override fun getOutputStream(): ServletOutputStream {
        return Out(super.getOutputStream())
    }

    override fun getWriter(): PrintWriter {
        return Writer(super.getWriter())
    }

    inner class Out(val wrapped: ServletOutputStream) : ServletOutputStream() {
        /**
         * Only write(int) is overridden; the inherited array writes of OutputStream pass through
         * it byte by byte, so they are counted as well.
         */
        override fun write(b: Int) {
            bytes++
            wrapped.write(b)
        }

        override fun isReady(): Boolean = wrapped.isReady

        override fun setWriteListener(writeListener: WriteListener?) {
            wrapped.setWriteListener(writeListener)
        }
    }

    inner class Writer(val wrapped: PrintWriter) : PrintWriter(wrapped) {
        override fun flush() {
            wrapped.flush()
        }

        override fun close() {
            wrapped.close()
        }

        override fun checkError(): Boolean = wrapped.checkError()

        /**
         * PrintWriter writes the line separator straight to wrapped; this write counts it.
         */
        override fun println() {
            write(System.lineSeparator())
        }

        override fun write(c: Int) {
            bytes++
            wrapped.write(c)
        }

        override fun write(buf: CharArray, off: Int, len: Int) {
            // The count is clamped to the characters left after off: with size 10, off 8 and len 5
            // it adds 2, and in range it adds len.
            bytes += if (buf.size - off < len) buf.size - off else len
            wrapped.write(buf, off, len)
        }

        /**
         * PrintWriter's print(String) and write(String) reach this overload, so their text is
         * counted here.
         */
        override fun write(s: String, off: Int, len: Int) {
            bytes += if (s.length - off < len) s.length - off else len
            wrapped.write(s, off, len)
        }
    }
}
