/*
 * Checks how PythonPathFactory turns framework path templates and regex routes into OpenAPI paths
 * with typed parameters, and how PythonMounts finds the prefixes of nested mounted apps. parse
 * reads converter syntax in angle brackets or braces, create names regex groups, and both return
 * null when a path has no OpenAPI form. The scanner test shows such a path becoming a diagnostic
 * rather than an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PythonPathFactoryTest {
    /**
     * Shows a parameter's schema format when there is one and its type otherwise, so uuid shows as
     * "uuid" rather than "string".
     */
    private fun PythonPath.summary() = "$path " + parameters.joinToString { "${it.name}:${it.schema?.get("format") ?: it.schema?.get("type")}" }

    @Test
    fun `converters in both angle orders and in braces`() {
        // The default order puts the converter first, as in <int:id>, and a segment with no
        // converter is a string.
        assertEquals("/a/{id}/{slug} id:integer, slug:string", PythonPathFactory.parse("/a/<int:id>/<slug>")!!.summary())
        // With nameFirst the name comes before the converter, as in <key:uuid>.
        assertEquals("/a/{key} key:uuid", PythonPathFactory.parse("/a/<key:uuid>", nameFirst = true)!!.summary())
        assertEquals("/f/{x}/{rest} x:number, rest:string", PythonPathFactory.parse("/f/{x:float}/{rest:path}")!!.summary())
        // Arguments to a converter, such as (min=1), do not change the type.
        assertEquals("/n/{n} n:integer", PythonPathFactory.parse("/n/{n:int(min=1)}")!!.summary())
    }

    @Test
    fun `regex converters and unknown converters have no OpenAPI form`() {
        // A regex converter, an any(...) converter, a regex after the name and an unclosed bracket
        // each give null.
        assertNull(PythonPathFactory.parse("/a/{id:\\d{4}}"))
        assertNull(PythonPathFactory.parse("/a/<any(x,y):kind>"))
        assertNull(PythonPathFactory.parse("/a/<id:[0-9]+>", nameFirst = true))
        assertNull(PythonPathFactory.parse("/a/<id"))
    }

    @Test
    fun `regex routes name their groups from the group or the handler arguments`() {
        // Unnamed groups take the handler argument names in order. [0-9]+ gives integer and .+
        // gives string, and the ^ and $ anchors are stripped.
        assertEquals(
            "/u/{user_id}/p/{post} user_id:integer, post:string",
            PythonPathFactory.create("^/u/([0-9]+)/p/(.+)$", listOf("user_id", "post"))!!.summary(),
        )
        // A leading "/^" is also stripped, leaving "/users".
        assertEquals("/users/{user_id} user_id:integer", PythonPathFactory.create("/^/users/([0-9]+)$", listOf("user_id"))!!.summary())
        // A (?P<name>...) group names itself, and the escaped "\\." outside it becomes a plain
        // dot.
        assertEquals("/f/{name}.txt name:string", PythonPathFactory.create("/f/(?P<name>[^/]+)\\.txt", emptyList())!!.summary())
        // Null here: an unnamed group with no argument name, a regex outside any group, and a
        // non-capturing alternative.
        assertNull(PythonPathFactory.create("/x/(.+)", emptyList()))
        assertNull(PythonPathFactory.create("/x/\\d+", emptyList()))
        assertNull(PythonPathFactory.create("/x/(?:a|b)", emptyList()))
    }

    @Test
    fun `an unsupported converter is reported, not emitted`() {
        val scan = ApiScanner().scan(listOf(ApiSource("app.py", """
            from sanic import Sanic
            app = Sanic("app")

            @app.get("/codes/<code:[a-z]{3}>")
            async def code(request, code): pass
        """.trimIndent())))
        // The unsupported converter gives no Sanic endpoint, and an UNSUPPORTED_PATH diagnostic
        // takes its place.
        assertEquals(emptyList(), scan.endpoints.filter { it.framework == "sanic" })
        assertEquals(listOf("UNSUPPORTED_PATH"), scan.diagnostics.map { it.code })
    }

    @Test
    fun `mount prefixes follow every path from a root`() {
        // The map gives the root apps and their prefixes; each Edge gives parent, child and mount
        // prefix, with null for a prefix that is not a literal.
        val mounts = PythonMounts(
            mapOf("app" to ""),
            listOf(
                PythonMounts.Edge("app", "api", "/api"),
                PythonMounts.Edge("api", "v1", "v1/"),
                PythonMounts.Edge("app", "v1", "/direct"),
                PythonMounts.Edge("app", "dyn", null),
                PythonMounts.Edge("a", "b", "/b"),
                PythonMounts.Edge("b", "a", "/a"),
            ),
        )
        // v1 is reached twice: "" + "/api" + "v1/" joins to "/api/v1/", and "" + "/direct" gives
        // "/direct".
        assertEquals(listOf("/api/v1/", "/direct"), mounts.mountPaths("v1"))
        assertEquals(listOf(""), mounts.mountPaths("app"))
        assertTrue("dyn" in mounts)
        // dyn is known as a mount target, but its only edge has a null prefix, so it has no paths.
        assertEquals(emptyList(), mounts.mountPaths("dyn"))
        // a and b mount only each other and no root reaches them, so they have no paths, and the
        // cycle does not loop.
        assertEquals(emptyList(), mounts.mountPaths("a"))
        assertFalse("other" in mounts)
    }
}
