/*
 * Checks route discovery for the Sanic, Tornado, aiohttp, Bottle and Falcon Python frameworks.
 * Each test scans one inline app.py and compares the endpoints of one framework as a set of
 * "METHOD path" strings. Some tests also check the schema type of a typed path parameter, the
 * websocket routes kept apart in sockets, and the diagnostics left by routes that cannot be
 * resolved.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class PythonMicroFrameworksTest {
    /**
     * Every file is trimmed of its common indent before scanning.
     */
    private fun scan(vararg files: Pair<String, String>) =
        ApiScanner().scan(files.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    /**
     * Only endpoints of the named framework count, and as a set the order and any duplicates are
     * ignored.
     */
    private fun routes(scan: ApiScan, framework: String) =
        scan.endpoints.filter { it.framework == framework }.map { "${it.method} ${it.path}" }.toSet()

    /**
     * Takes the first endpoint with this path, which must have exactly one parameter, and returns
     * that parameter's schema type.
     */
    private fun schemaType(scan: ApiScan, path: String) =
        scan.endpoints.first { it.path == path }.parameters.single().schema?.get("type")

    @Test
    fun `sanic blueprint group, class view and websocket`() {
        val scan = scan(
            "app.py" to """
                from sanic import Sanic, Blueprint
                from sanic.views import HTTPMethodView

                app = Sanic("app")
                bp = Blueprint("users", url_prefix="/users")
                group = Blueprint.group(bp, url_prefix="/api")

                @bp.get("/<user_id:int>")
                async def get_user(request, user_id): pass

                @app.route("/things", methods=["POST", "PUT"])
                async def things(request): pass

                class ItemView(HTTPMethodView):
                    async def get(self, request, name): pass
                    async def delete(self, request, name): pass

                @app.websocket("/ws")
                async def ws(request, socket): pass

                app.add_route(ItemView.as_view(), "/items/<name>")
                app.blueprint(group)
            """,
        )
        // The group's "/api" prefix wraps the blueprint's "/users" once the group is attached to
        // the app. <user_id:int> becomes {user_id}. methods lists two verbs, and ItemView's get
        // and delete methods become verbs on the add_route path.
        assertEquals(
            setOf("GET /api/users/{user_id}", "POST /things", "PUT /things", "GET /items/{name}", "DELETE /items/{name}"),
            routes(scan, "sanic"),
        )
        // The int converter types the path parameter as integer.
        assertEquals("integer", schemaType(scan, "/api/users/{user_id}"))
        // The websocket route goes to sockets rather than to the endpoints.
        assertEquals(listOf("/ws"), scan.sockets.filter { it.framework == "sanic" }.map { it.path })
    }

    @Test
    fun `tornado handler list with regex groups, a websocket and a handler without verbs`() {
        val scan = scan(
            "app.py" to """
                import tornado.web
                from tornado.websocket import WebSocketHandler

                class UserHandler(tornado.web.RequestHandler):
                    def get(self, user_id): pass
                    def put(self, user_id): pass

                class Echo(WebSocketHandler):
                    def open(self): pass

                class Empty(tornado.web.RequestHandler):
                    pass

                handlers = [
                    (r"/users/([0-9]+)", UserHandler),
                    tornado.web.url(r"/ws", Echo),
                    (r"/empty", Empty),
                ]
                app = tornado.web.Application(handlers)
            """,
        )
        // The ([0-9]+) group is named after the handler's user_id argument, and each verb method
        // on the handler class becomes an endpoint. Echo is a websocket handler, and Empty defines
        // no verbs.
        assertEquals(setOf("GET /users/{user_id}", "PUT /users/{user_id}"), routes(scan, "tornado"))
        // The digit-only group types user_id as integer.
        assertEquals("integer", schemaType(scan, "/users/{user_id}"))
        assertEquals(listOf("/ws"), scan.sockets.filter { it.framework == "tornado" }.map { it.path })
        // The handler class with no verb methods is the only diagnostic.
        assertEquals(listOf("UNRESOLVED_METHOD"), scan.diagnostics.map { it.code })
    }

    @Test
    fun `aiohttp route table, router calls, class views and a sub-app prefix`() {
        val scan = scan(
            "app.py" to """
                from aiohttp import web

                routes = web.RouteTableDef()

                @routes.get("/users/{id}")
                async def user(request): pass

                class ItemView(web.View):
                    async def get(self): pass
                    async def post(self): pass

                async def health(request): pass

                api = web.Application()
                api.add_routes(routes)
                api.router.add_get("/health", health)
                app = web.Application()
                app.add_routes([web.view("/items", ItemView)])
                app.add_subapp("/api/", api)
            """,
        )
        // Routes added to api get the "/api/" sub-app prefix, joined without a double slash.
        // web.view maps ItemView's get and post methods onto "/items" directly under app.
        assertEquals(
            setOf("GET /api/users/{id}", "GET /api/health", "GET /items", "POST /items"),
            routes(scan, "aiohttp"),
        )
    }

    @Test
    fun `bottle default app, mounted app and old-style parameters`() {
        val scan = scan(
            "app.py" to """
                from bottle import Bottle, route

                app = Bottle()
                api = Bottle()

                @api.get("/users/<id:int>")
                def user(id): pass

                @route("/hello/:name", method=["GET", "POST"])
                def hello(name): pass

                app.mount("/api", api)
            """,
        )
        // The bare @route belongs to no mounted app, so it keeps "/hello". The old-style ":name"
        // becomes {name}, and the method list gives two verbs. api's routes get the "/api" mount
        // prefix.
        assertEquals(setOf("GET /api/users/{id}", "GET /hello/{name}", "POST /hello/{name}"), routes(scan, "bottle"))
        // The <id:int> filter types the parameter as integer.
        assertEquals("integer", schemaType(scan, "/api/users/{id}"))
    }

    @Test
    fun `falcon responders with a suffix and a resource held in a variable`() {
        val scan = scan(
            "app.py" to """
                import falcon

                class UserResource:
                    def on_get(self, req, resp, user_id): pass
                    def on_get_collection(self, req, resp): pass
                    def on_post_collection(self, req, resp): pass

                app = falcon.App()
                users = UserResource()
                app.add_route("/users/{user_id:int}", users)
                app.add_route("/users", users, suffix="collection")
                app.add_route("/missing", Missing())
            """,
        )
        // on_get becomes GET. With suffix="collection", the on_get_collection and
        // on_post_collection responders serve "/users". The users variable is traced back to
        // UserResource.
        assertEquals(setOf("GET /users/{user_id}", "GET /users", "POST /users"), routes(scan, "falcon"))
        assertEquals("integer", schemaType(scan, "/users/{user_id}"))
        // Missing() is not a known class, so "/missing" gives only an UNRESOLVED_ROUTE diagnostic.
        assertEquals(listOf("UNRESOLVED_ROUTE"), scan.diagnostics.map { it.code })
    }
}
