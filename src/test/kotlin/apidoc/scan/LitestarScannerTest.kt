/*
 * Checks how the scanner reads Litestar route handlers in Python. Decorated functions and
 * Controller methods become endpoints, and a handler's full path joins every prefix on its way to
 * the app: controller path, Router prefix and the Litestar route_handlers list or a register call.
 * Paths lose their parameter type suffixes and trailing slashes. A method list that is only a name
 * gives a diagnostic and no endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LitestarScannerTest {
    private fun scan(text: String) = ApiScanner().scan(listOf(ApiSource("app.py", text.trimIndent())))

    @Test
    fun `controller under a router`() {
        val scan = scan(
            """
            from litestar import Controller, Litestar, Router, get, post

            class UserController(Controller):
                path = "/users"

                @get("/{user_id:int}")
                async def get_user(self, user_id: int) -> dict: ...

                @post()
                async def create(self, data: dict) -> dict: ...

            @get("/health")
            async def health() -> str: ...

            api = Router("/api", route_handlers=[UserController])
            app = Litestar(route_handlers=[api, health])
            """,
        )
        // The controller path "/users" sits under the Router prefix "/api". The ":int" suffix is
        // dropped from {user_id:int}, and @post() with no path takes the controller path itself.
        // health is listed directly in Litestar, so it gets no prefix.
        assertEquals(
            setOf("GET /api/users/{user_id}", "POST /api/users", "GET /health"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        // Every endpoint found here is expected to carry the framework name "litestar".
        assertTrue(scan.endpoints.all { it.framework == "litestar" })
    }

    @Test
    fun `route methods, unlisted handlers and register calls`() {
        val scan = scan(
            """
            from litestar import Litestar, route, get, HttpMethod

            @route("/both", http_method=[HttpMethod.GET, "post"])
            async def both() -> None: ...

            @route("/odd", http_method=METHODS)
            async def odd() -> None: ...

            @get(["/a", "/b/"])
            async def loose() -> None: ...

            app = Litestar([])
            app.register(both)

            @get("/made")
            async def made() -> None: ...

            def create_app():
                inner = Litestar([])
                inner.register(made)
                return inner
            """,
        )
        // A http_method list mixing HttpMethod.GET and the string "post" gives two endpoints.
        // METHODS is only a name, so "/odd" gives none. A path list gives one endpoint per entry,
        // with "/b/" losing its trailing slash. A register call on an app, including one built
        // inside a function, counts as listing the handler.
        assertEquals(
            setOf("GET /both", "POST /both", "GET /a", "GET /b", "GET /made"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        // A handler reached by no route_handlers list or register call still becomes an endpoint,
        // but with a note containing "is not listed".
        assertTrue(scan.endpoints.filter { it.path == "/a" }.all { e -> e.notes.any { "is not listed" in it } })
        assertTrue(scan.endpoints.filter { it.path == "/both" || it.path == "/made" }.none { e -> e.notes.any { "is not listed" in it } })
        // The only diagnostic expected is the unresolved METHODS list.
        assertEquals(listOf("UNRESOLVED_METHOD"), scan.diagnostics.map { it.code })
    }
}
