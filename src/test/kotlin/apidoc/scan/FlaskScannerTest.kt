/*
 * Tests Flask route discovery through blueprints, verb decorators, add_url_rule and class-based
 * views, and the diagnostics and notes produced when a route or blueprint can't be resolved.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class FlaskScannerTest {
    private fun scan(vararg files: Pair<String, String>) =
        ApiScanner().scan(files.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    @Test
    fun `blueprint prefix, verb shortcut and an as_view class`() {
        // url_prefix="/api" at registration replaces the blueprint's own /users, so the route is
        // /api/{user_id}, not /api/users/{user_id}. ItemView.as_view answers only the get and post
        // it defines.
        val scan = scan(
            "users.py" to """
                from flask import Blueprint
                bp = Blueprint("users", __name__, url_prefix="/users")

                @bp.get("/<int:user_id>")
                def get_user(user_id):
                    return {}
            """,
            "app.py" to """
                from flask import Flask
                from flask.views import MethodView
                from users import bp

                class ItemView(MethodView):
                    def get(self): pass
                    def post(self): pass

                app = Flask(__name__)
                app.register_blueprint(bp, url_prefix="/api")
                app.add_url_rule("/items", view_func=ItemView.as_view("items"))
            """,
        )
        assertEquals(
            setOf("GET /api/{user_id}", "GET /items", "POST /items"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        // <int:user_id> becomes the single path parameter, with an integer schema.
        val userId = scan.endpoints.first { it.path == "/api/{user_id}" }.parameters.single()
        assertEquals("user_id integer", "${userId.name} ${userId.schema?.get("type")}")
    }

    @Test
    fun `unregistered blueprints keep their own prefix, unknown ones are diagnosed`() {
        // bp is never registered, so it keeps its own /b and gets a note. admin.bp comes from an
        // import the scan has no source for and gives IMPORTED_BLUEPRINT. The variable rule and
        // the METHODS variable make their routes unresolved, which leaves one endpoint.
        val scan = scan(
            "app.py" to """
                from flask import Flask, Blueprint
                import admin
                app = Flask(__name__)
                bp = Blueprint("b", __name__, url_prefix="/b")
                app.register_blueprint(admin.bp)

                @bp.route("/x", methods=["PUT"])
                def x(): pass

                @app.route(rule, methods=["GET"])
                def y(): pass

                app.add_url_rule("/z", "z", y, methods=METHODS)
            """,
        )
        val endpoint = scan.endpoints.single()
        assertEquals("PUT /b/x", "${endpoint.method} ${endpoint.path}")
        assertTrue(endpoint.notes.any { "not registered on an app" in it })
        assertEquals(setOf("IMPORTED_BLUEPRINT", "UNRESOLVED_ROUTE"), scan.diagnostics.map { it.code }.toSet())
    }
}
