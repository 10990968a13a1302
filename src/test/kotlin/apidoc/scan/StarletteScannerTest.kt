/*
 * Checks how the scanner reads Starlette routing tables. Route, Mount, Router and WebSocketRoute
 * entries, as well as decorators on a mounted router, become endpoints or sockets with the Mount
 * prefixes joined in. A Mount whose path is a name drops its routes and leaves a diagnostic.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class StarletteScannerTest {
    private fun scan(text: String) = ApiScanner().scan(listOf(ApiSource("app.py", text.trimIndent())))

    @Test
    fun `routes inside a Mount, an endpoint class and a websocket`() {
        val scan = scan(
            """
            from starlette.applications import Starlette
            from starlette.endpoints import HTTPEndpoint
            from starlette.routing import Mount, Route, WebSocketRoute

            async def users(request): pass

            class User(HTTPEndpoint):
                async def get(self, request): pass
                async def put(self, request): pass

            routes = [
                Mount("/api", routes=[Route("/users", users, methods=["GET", "POST"]), Route("/users/{id:int}", User)]),
                WebSocketRoute("/ws", users),
            ]
            app = Starlette(routes=routes)
            """,
        )
        // "/api" from the Mount prefixes both routes. methods gives GET and POST for the function,
        // and the HTTPEndpoint class's get and put methods give the verbs for "/users/{id}", whose
        // ":int" suffix is dropped. The WebSocketRoute goes to sockets.
        assertEquals(
            setOf("GET /api/users", "POST /api/users", "GET /api/users/{id}", "PUT /api/users/{id}"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        assertEquals(listOf("/ws"), scan.sockets.filter { it.framework == "starlette" }.map { it.path })
    }

    @Test
    fun `a mounted router passes its prefix on, a non-literal Mount path omits the route`() {
        val scan = scan(
            """
            from starlette.routing import Mount, Route, Router

            async def f(request): pass

            api = Router(routes=[Route("/x", f)])
            app = Router(routes=[Mount("/v1", app=api), Mount(PREFIX, routes=[Route("/y", f)])])

            @api.route("/z", methods=["DELETE"])
            async def z(request): pass
            """,
        )
        // Mounting api with app= hands "/v1" to its listed route and to routes added later by its
        // decorator. A Route with no methods is expected to be GET, and Mount(PREFIX) gives no
        // endpoints.
        assertEquals(setOf("GET /v1/x", "DELETE /v1/z"), scan.endpoints.map { "${it.method} ${it.path}" }.toSet())
        // The skipped Mount(PREFIX) routes leave a single UNRESOLVED_ROUTE diagnostic.
        assertEquals(listOf("UNRESOLVED_ROUTE"), scan.diagnostics.map { it.code })
    }
}
