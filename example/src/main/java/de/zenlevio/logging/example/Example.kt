/*
 * Serves greetings from a Jetty server on the port given as the first argument, default 8080.
 * LoggingFilter covers every path except those matching health. The servlet calls a Spring bean
 * whose greet method LogItAspect logs. It runs that call on Dispatchers.Default inside
 * LoggingContext, so the aspect's lines on that thread carry the request's MDC and request id.
 */
package de.zenlevio.logging.example

import de.zenlevio.logging.LogLevel
import de.zenlevio.logging.coroutines.LoggingContext
import de.zenlevio.logging.servlet.LoggingFilter
import de.zenlevio.logging.servlet.LoggingFilterProperties
import de.zenlevio.logging.springaop.LogIt
import de.zenlevio.logging.springaop.LogItAspect
import de.zenlevio.logging.springaop.LogValue
import jakarta.servlet.DispatcherType
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.jetty.ee10.servlet.FilterHolder
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.Server
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy

open class GreetingService {
    /**
     * Each call is logged at INFO under a child id with prefix g, showing the name argument and
     * the result.
     */
    @LogIt(prefix = "g", level = LogLevel.INFO)
    @LogValue
    open fun greet(@LogValue name: String): String = "Hello, $name!"
}

@Configuration
@EnableAspectJAutoProxy
open class ExampleConfig {
    @Bean
    open fun logItAspect() = LogItAspect()

    @Bean
    open fun greetingService() = GreetingService()
}

/** Greets the name from the query string or the body, on another thread under the same request id. */
class GreetingServlet(private val service: GreetingService) : HttpServlet() {
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        // A query name wins. Otherwise the body is used, and a blank body gives world.
        val name = req.getParameter("name") ?: req.reader.readText().ifBlank { "world" }
        // LoggingContext is created on the servlet thread, so it captures that thread's MDC and
        // request id and carries them to the Default thread.
        val answer = runBlocking(LoggingContext()) { withContext(Dispatchers.Default) { service.greet(name) } }
        resp.contentType = "text/plain"
        resp.writer.write(answer + "\n")
    }
}

fun main(args: Array<String>) {
    val spring = AnnotationConfigApplicationContext(ExampleConfig::class.java)
    // A non-numeric argument makes toInt throw before the server starts.
    val server = Server(args.firstOrNull()?.toInt() ?: 8080)
    server.handler = ServletContextHandler().apply {
        val filter = LoggingFilter(LoggingFilterProperties(ignoreRegexs = listOf("health")))
        // Only REQUEST dispatches pass through the filter, not forwards or includes.
        addFilter(FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST))
        addServlet(ServletHolder(GreetingServlet(spring.getBean(GreetingService::class.java))), "/")
    }
    server.start()
    // Blocks main until the server stops.
    server.join()
}
