/*
 * Runs ApiScanner end to end over five small sources, one each for Flask, Express, Spring, Ktor
 * and Gin. It also tests the static helpers that pick a parser language from a file extension and
 * decide whether a file holds framework routing. Endpoints are compared as "file METHOD path"
 * strings. This shows that each framework's own path-parameter syntax comes out as {name}.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ApiScannerTest {
    /**
     * Shared by both tests; index 0, the Flask app, is the file the second test expects a scanner
     * to accept.
     */
    private val sources = listOf(
        ApiSource(
            "app.py",
            """
            from flask import Flask
            app = Flask(__name__)

            @app.route("/items/<int:item_id>", methods=["GET", "DELETE"])
            def item(item_id):
                return {}
            """.trimIndent(),
        ),
        ApiSource(
            "server.js",
            """
            const express = require('express');
            const app = express();
            app.post('/orders/:id', (req, res) => res.json({}));
            """.trimIndent(),
        ),
        ApiSource(
            "src/UserController.java",
            """
            import org.springframework.web.bind.annotation.*;

            @RestController
            @RequestMapping("/users")
            public class UserController {
                @GetMapping("/{id}")
                public String get(@PathVariable String id) { return id; }
            }
            """.trimIndent(),
        ),
        ApiSource(
            "src/Routes.kt",
            """
            import io.ktor.server.routing.*

            fun Application.routes() {
                routing {
                    route("/health") {
                        get { call.respondText("ok") }
                    }
                }
            }
            """.trimIndent(),
        ),
        ApiSource(
            "main.go",
            """
            package main

            import "github.com/gin-gonic/gin"

            func main() {
                r := gin.Default()
                r.PUT("/books/:id", update)
            }
            """.trimIndent(),
        ),
    )

    @Test
    fun `scans a source of each language`() {
        // A Flask route that lists two methods yields one endpoint per method. <int:item_id>, :id
        // and {id} all normalise to braces. The Spring class prefix /users joins the method's
        // /{id}, and the nested Ktor route contributes /health.
        val scan = ApiScanner().scan(sources)
        val routes = scan.endpoints.map { "${it.source.file} ${it.method} ${it.path}" }.toSet()
        assertEquals(
            setOf(
                "app.py GET /items/{item_id}",
                "app.py DELETE /items/{item_id}",
                "server.js POST /orders/{id}",
                "src/UserController.java GET /users/{id}",
                "src/Routes.kt GET /health",
                "main.go PUT /books/{id}",
            ),
            routes,
        )
    }

    @Test
    fun `languages by extension, and files a scanner takes`() {
        // .tsx keeps its own language, .mjs counts as JavaScript and the .kts Gradle script as
        // Kotlin. Markdown has no language, so null.
        assertEquals("tsx", ApiScanner.language("web/Page.tsx"))
        assertEquals("javascript", ApiScanner.language("a.mjs"))
        assertEquals("kotlin", ApiScanner.language("build.gradle.kts"))
        assertNull(ApiScanner.language("README.md"))
        val scanner = ApiScanner()
        // The Flask app is accepted, while a Python file with no framework import and no routing
        // call is rejected.
        assertTrue(scanner.canExtractFromFrameworkRoutingFile(sources[0].path, sources[0].text))
        assertFalse(scanner.canExtractFromFrameworkRoutingFile("util.py", "def add(a, b):\n    return a + b\n"))
    }
}
