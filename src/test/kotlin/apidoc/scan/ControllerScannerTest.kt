/*
 * Checks how annotated controllers in Spring (Java) and Micronaut (Kotlin) become endpoints. The
 * class-level mapping prefixes every method path, parameter annotations give each parameter's
 * name, location and required flag, and status annotations replace the default 200. A third test
 * covers the generic request mapping, whose verbs come from its method attribute. It also shows
 * that mappings without a readable constant path, or without a method, become diagnostics instead
 * of endpoints.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ControllerScannerTest {
    private fun scan(path: String, text: String) = ApiScanner().scan(listOf(ApiSource(path, text.trimIndent())))

    @Test
    fun `spring controller in java gives class prefix, bindings and statuses`() {
        val scan = scan(
            "src/UserController.java",
            """
            import org.springframework.web.bind.annotation.*;

            @RestController
            @RequestMapping("/api/users")
            public class UserController {
                @GetMapping("/{id}")
                public ResponseEntity<User> get(@PathVariable("id") Long id, @RequestParam(name = "q", required = false) String q,
                                                @RequestHeader("X-Trace") String trace) { return ResponseEntity.ok(null); }

                @PostMapping
                @ResponseStatus(HttpStatus.CREATED)
                public User create(@RequestBody User user) { return user; }
            }
            """,
        )
        // @PathVariable and @RequestHeader default to required, while @RequestParam sets required
        // = false. Names come from the annotation values, and with no status annotation the status
        // is 200.
        val get = scan.endpoints.single { it.method == "GET" }
        assertEquals("/api/users/{id}", get.path)
        assertEquals("spring", get.framework)
        assertEquals("200", get.statusCode)
        assertEquals(
            listOf(Triple("id", "path", true), Triple("q", "query", false), Triple("X-Trace", "header", true)),
            get.parameters.map { Triple(it.name, it.location, it.required) },
        )
        // @PostMapping with no path takes only the class prefix. @ResponseStatus(CREATED) gives
        // 201, and @RequestBody marks the body as required.
        val post = scan.endpoints.single { it.method == "POST" }
        assertEquals("/api/users", post.path)
        assertEquals("201", post.statusCode)
        assertEquals(true, post.requestBodyRequired)
    }

    @Test
    fun `micronaut controller in kotlin uses its own annotations`() {
        val scan = scan(
            "src/BookController.kt",
            """
            import io.micronaut.http.annotation.*

            @Controller("/books")
            class BookController {
                @Get("/{isbn}")
                fun find(@PathVariable isbn: String, @QueryValue(defaultValue = "en") lang: String): Book = TODO()

                @Delete(uri = "/{isbn}")
                @Status(HttpStatus.NO_CONTENT)
                fun delete(isbn: String) {}
            }
            """,
        )
        // The named form @Delete(uri = ...) is read the same way as the positional @Get value, and
        // both endpoints are attributed to micronaut.
        assertEquals(setOf("GET /books/{isbn}", "DELETE /books/{isbn}"), scan.endpoints.map { "${it.method} ${it.path}" }.toSet())
        assertTrue(scan.endpoints.all { it.framework == "micronaut" })
        // lang is optional because it has a defaultValue, while the annotated isbn is required.
        val find = scan.endpoints.single { it.method == "GET" }
        assertEquals(listOf("isbn" to true, "lang" to false), find.parameters.map { it.name to it.required })
        // delete's isbn has no annotation but is still listed as a parameter. NO_CONTENT maps to
        // 204.
        val delete = scan.endpoints.single { it.method == "DELETE" }
        assertEquals("204", delete.statusCode)
        assertEquals(listOf("isbn"), delete.parameters.map { it.name })
    }

    @Test
    fun `generic mapping takes its verbs from method and unreadable mappings become diagnostics`() {
        val scan = scan(
            "src/Mixed.java",
            """
            import org.springframework.web.bind.annotation.*;

            @RestController
            public class Mixed {
                @RequestMapping(value = "/one", method = RequestMethod.PUT)
                public void one() {}

                @RequestMapping(path = {"/a", "/b"}, method = {RequestMethod.GET, RequestMethod.HEAD})
                public void two() {}

                @RequestMapping("/any")
                public void any() {}

                @GetMapping(BASE + "/dynamic")
                public void dynamic() {}
            }
            """,
        )
        // path = {"/a", "/b"} with two verbs expands to every pair, so four endpoints. Together
        // with PUT /one that makes five, and neither /any nor /dynamic appears.
        assertEquals(
            setOf("PUT /one", "GET /a", "HEAD /a", "GET /b", "HEAD /b"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        assertEquals(listOf(11, 14), scan.diagnostics.filter { it.code == "UNRESOLVED_MAPPING" }.map { it.source?.startLine })
    }
}
