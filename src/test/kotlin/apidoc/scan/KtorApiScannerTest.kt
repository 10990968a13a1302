/*
 * Checks that the scanner reads Ktor routing code in Kotlin sources into endpoints and
 * diagnostics. Each test hands one inline Kotlin file to ApiScanner through the local scan helper,
 * then compares the resulting endpoints' methods, paths, parameters, bodies, status codes and
 * content types with fixed expectations. Routes whose path is computed by a call give no endpoint
 * and surface as diagnostics instead.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

class KtorApiScannerTest {
    /**
     * The source is trimmed of its common indent before scanning so that it starts at column zero;
     * the .kt path is what ApiScanner uses to pick the language.
     */
    private fun scan(text: String) = ApiScanner().scan(listOf(ApiSource("src/Routes.kt", text.trimIndent())))

    @Test
    fun `nested routes with constants give full paths, parameters and bodies`() {
        val scan = scan(
            """
            import io.ktor.server.application.*
            import io.ktor.server.routing.*

            const val VERSION = "v2"
            const val BASE = "/api/${'$'}VERSION"

            data class User(val id: Int)

            fun Application.module() {
                routing {
                    route(BASE) {
                        route("/users") {
                            get("/{id}") {
                                val q = call.request.queryParameters["q"]
                                val trace = call.request.headers["X-Trace"]
                                call.respond(User(1))
                            }
                            post {
                                val user = call.receive<User>()
                                call.respond(HttpStatusCode.Created, user)
                            }
                        }
                    }
                }
            }
            """,
        )
        // Inside the raw string ${'$'} yields a literal dollar, so the scanned code holds the
        // template "/api/$VERSION". The expected path is built as BASE "/api/v2" + "/users" +
        // "/{id}", and a post with no path argument takes the enclosing route's path.
        assertEquals(setOf("GET /api/v2/users/{id}", "POST /api/v2/users"), scan.endpoints.map { "${it.method} ${it.path}" }.toSet())
        val get = scan.endpoints.single { it.method == "GET" }
        // Parameters are expected in this order: the path segment first, then the query and header
        // reads in source order.
        assertEquals(listOf("id" to "path", "q" to "query", "X-Trace" to "header"), get.parameters.map { it.name to it.location })
        // A respond call with only a body is expected to give 200.
        assertEquals("200", get.statusCode)
        val post = scan.endpoints.single { it.method == "POST" }
        assertNotNull(post.requestBody)
        assertEquals(true, post.requestBodyRequired)
        // HttpStatusCode.Created as the first respond argument sets the status to 201, and a
        // receive<User>() call makes the body required.
        assertEquals("201", post.statusCode)
    }

    @Test
    fun `route extension functions count and a computed path is a diagnostic`() {
        val scan = scan(
            """
            import io.ktor.server.routing.*

            fun Route.admin(r: Route) {
                delete("/cache") { call.respondText("ok") }
                r.get(pathOf("x")) { }
            }
            """,
        )
        // A verb call inside a Route extension function counts without any routing block, while
        // r.get(pathOf("x")) gives no endpoint because its path is a call.
        assertEquals(listOf("DELETE /cache"), scan.endpoints.map { "${it.method} ${it.path}" })
        // respondText is expected to set the response content type to text/plain.
        assertEquals("text/plain", scan.endpoints.single().responseContentType)
        assertEquals(listOf("DYNAMIC_ROUTE"), scan.diagnostics.map { it.code })
    }
}
