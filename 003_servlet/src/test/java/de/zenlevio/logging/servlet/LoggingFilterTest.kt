/*
 * Runs LoggingFilter inside an embedded Jetty server and also calls it directly, and tests the
 * counting request and response wrappers. HTTP tests send requests through HttpClient to a
 * greeting servlet while Captured collects the filter's begin and end lines. Each line is masked
 * before comparison: durations are removed, and so is the text from a semicolon up to the next
 * comma. Other tests use proxy fakes from fake, one for a non-HTTP request and others to count
 * characters through reader and writer.
 */
package de.zenlevio.logging.servlet

import ch.qos.logback.classic.Level
import de.zenlevio.logging.Captured
import de.zenlevio.logging.LogLevel
import de.zenlevio.logging.requestid.RequestIdService
import jakarta.servlet.DispatcherType
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletRequestWrapper
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.io.BufferedReader
import java.io.PrintWriter
import java.io.StringReader
import java.io.Writer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.CharBuffer
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.eclipse.jetty.ee10.servlet.FilterHolder
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** A servlet API object that answers only the named methods, for use without a container. */
private inline fun <reified T> fake(vararg answers: Pair<String, Any>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        answers.toMap()[method.name]
    } as T

/**
 * A single instance serves every test, so the server starts once in the field initializers and the
 * non-static AfterAll can stop it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoggingFilterTest {
    /**
     * The filter logs under its own class name, and Captured listens there.
     */
    private val logger = LoggingFilter::class.java.name

    /** Greets the name from the query or the body; /stream uses streams, the rest reader and writer. */
    private val servlet = object : HttpServlet() {
        override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
            resp.contentType = "text/plain"
            // Paths ending in /stream use the byte streams and all others use reader and writer,
            // so both counting paths get exercised.
            if (req.requestURI.endsWith("/stream")) {
                resp.outputStream.write("hello ".toByteArray() + req.inputStream.readAllBytes())
            } else {
                // A query name wins. Otherwise the whole body is read through the reader.
                resp.writer.write("hello " + (req.getParameter("name") ?: req.reader.readText()))
            }
        }
    }

    /**
     * Port 0 takes any free port, which is then read back from the connector.
     */
    private val server = Server(InetSocketAddress("127.0.0.1", 0)).apply {
        handler = ServletContextHandler().apply {
            // Under /a, the filter logs at INFO, gives ids the prefix h and skips paths matching
            // health. Under /b it logs at DEBUG, which Captured at INFO disables.
            val ignoreHealth = LoggingFilterProperties(LogLevel.INFO, "h", listOf("health"))
            addFilter(FilterHolder(LoggingFilter(ignoreHealth)), "/a/*", EnumSet.of(DispatcherType.REQUEST))
            addFilter(FilterHolder(LoggingFilter(LoggingFilterProperties(LogLevel.DEBUG))), "/b/*", EnumSet.of(DispatcherType.REQUEST))
            addServlet(ServletHolder(servlet), "/")
        }
        start()
    }
    private val port = (server.connectors[0] as ServerConnector).localPort
    /**
     * HTTP/1.1 is forced, so the logged protocol is predictable.
     */
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    @AfterAll
    fun stop() = server.stop()

    private fun send(path: String, body: String? = null): String {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
        // With a body, the request becomes a text/plain POST. Without one, it stays a GET.
        body?.let { request.POST(HttpRequest.BodyPublishers.ofString(it)).header("Content-Type", "text/plain") }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()
    }

    @Test
    fun `logs a begin and an end line with sizes and MDC for each request`() = Captured(logger, Level.INFO).use { captured ->
        // Every Default thread waits for all responses, so the lines are written after the requests are done.
        val gate = CountDownLatch(1)
        // Each blocker holds a Default thread in await until countDown.
        repeat(Runtime.getRuntime().availableProcessors() + 1) { CoroutineScope(Dispatchers.Default).launch { gate.await() } }
        assertEquals("hello ann", send("/a/greet?name=ann"))
        assertEquals("hello bob", send("/a/echo", "bob"))
        assertEquals("hello cy", send("/a/stream", "cy"))
        gate.countDown()
        // Waits for six lines, a begin and an end per request, and then for every pending write.
        val events = captured.await(6)
        // For example, "text/plain;charset=...," becomes "text/plain,".
        val lines = events.map { it.formattedMessage.replace(Regex("in \\d+ ms"), "in N ms").replace(Regex(";.*?,"), ",") }
        // Out counts are the greeting lengths: "hello ann" is 9 and "hello cy" is 8. In counts are
        // the body lengths: bob is 3, cy is 2, and the GET has 0.
        assertEquals(
            listOf(
                "Begin inbound HTTP/1.1 GET /a/greet?name=ann with null",
                "End inbound HTTP/1.1 GET /a/greet returned in N ms with 200 text/plain, in 0 bytes, out 9 bytes",
                "Begin inbound HTTP/1.1 POST /a/echo with text/plain",
                "End inbound HTTP/1.1 POST /a/echo returned in N ms with 200 text/plain, in 3 bytes, out 9 bytes",
                "Begin inbound HTTP/1.1 POST /a/stream with text/plain",
                "End inbound HTTP/1.1 POST /a/stream returned in N ms with 200 text/plain, in 2 bytes, out 8 bytes",
            ),
            lines
        )
        // events[3] is the end line of the POST to /a/echo. Its MDC holds method, path, status and
        // both byte counts as strings.
        val end = events[3].mdcPropertyMap
        assertEquals(
            mapOf("httpMethod" to "POST", "httpPath" to "/a/echo", "httpStatus" to "200", "httpRequestBytes" to "3", "httpResponseBytes" to "9"),
            end.filterKeys { it.startsWith("http") }
        )
        assertTrue(end["duration"]!!.matches(Regex("\\d+")))
        assertTrue(end["requestId"]!!.matches(Regex("${RequestIdService.appId}-h\\d+")), end["requestId"])
        // The begin and end lines of one request share one request id.
        assertEquals(end["requestId"], events[2].mdcPropertyMap["requestId"])
    }

    @Test
    fun `ignored paths and a disabled level pass straight through`() = Captured(logger, Level.INFO).use { captured ->
        assertEquals("hello dan", send("/a/health?name=dan"))
        assertEquals("hello eve", send("/b/greet?name=eve"))
        assertEquals(listOf<String>(), captured.await().map { it.formattedMessage })
    }

    @Test
    fun `a non-HTTP request gets its own begin and end lines`() = Captured(logger, Level.INFO).use { captured ->
        val request = ServletRequestWrapper(fake<ServletRequest>("getProtocol" to "smtp", "getLocalPort" to 25, "getContentType" to "text/plain"))
        var reached = false
        // The filter is called directly with default properties. The chain only records that it
        // ran.
        LoggingFilter().doFilter(request, fake<ServletResponse>(), FilterChain { _, _ -> reached = true })
        val lines = captured.await(2).map { it.formattedMessage.replace(Regex("\\d+ ms"), "N ms") }
        assertEquals(
            listOf(
                "Begin inbound smtp on 25, contentType text/plain",
                "End inbound smtp on 25, contentType text/plain returned in N ms"
            ),
            lines
        )
        assertTrue(reached)
    }

    @Test
    fun `the wrappers count every character through reader and writer, clamped to the buffer`() {
        // The reader holds 18 characters. The expected 16 is 1 + 1 + 2 + 2 + 2 + 3 + 5, which is
        // every character read or skipped except the line break that readLine consumes without
        // returning. The final read at the end of the stream adds nothing.
        val request = StatisticHttpServletRequest(fake("getReader" to BufferedReader(StringReader("\u0000b\r\ncdefghijklmnop"))))
        val reader = request.reader
        reader.read()
        reader.readLine()
        reader.skip(2)
        reader.read(CharArray(2))
        reader.read(CharArray(4), 1, 2)
        reader.read(CharBuffer.allocate(3))
        reader.read(CharArray(10))
        reader.read()
        assertEquals(16, request.bytes)

        // This writer discards everything, so only the wrapper's count matters.
        val sink = object : Writer() {
            override fun write(cbuf: CharArray, off: Int, len: Int) {}
            override fun write(str: String, off: Int, len: Int) {}
            override fun flush() {}
            override fun close() {}
        }
        // One char counts 1 and print counts 2. The array write from offset 8 of 10 is clamped to
        // 2, and the string write from offset 1 of 4 is clamped to 3, for 8 in all.
        val response = StatisticHttpServletResponse(fake("getWriter" to PrintWriter(sink)))
        val writer = response.writer
        writer.write('a'.code)
        writer.print("bc")
        writer.write(CharArray(10), 8, 5)
        writer.write("abcd", 1, 10)
        assertEquals(8, response.bytes)
    }
}
