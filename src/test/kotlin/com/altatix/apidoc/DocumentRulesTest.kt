/*
 * Tests three pieces directly: a ResultCache with a size cap and a lifetime, DocumentWriter's
 * versioned writes inside one folder, and OperationFinder's edit of a single operation description
 * in OpenAPI JSON and YAML text. Each test checks exact returned values and sizes, or the status
 * carried by a thrown ApiException.
 */
package com.altatix.apidoc

import apidoc.scan.ApiException
import apidoc.scan.DocumentWriter
import apidoc.scan.OperationFinder
import apidoc.scan.ResultCache
import com.altatix.cache.MemoryPolicy
import com.altatix.codewriter.Author
import java.nio.file.Path
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DocumentRulesTest {
    /**
     * The SupervisorJob stops one failed child from cancelling this scope, which every cache built
     * in this class shares.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Test
    fun `cache keeps a value until its time is up and drops the oldest past its size`() = runBlocking {
        // Each fill returns the new count, so a returned value shows which fill produced the
        // entry.
        var fills = 0
        val cache = ResultCache<String, Int>(scope, MemoryPolicy(2L, Duration.ofMillis(300)))
        assertEquals(1, cache.get("a") { ++fills })
        assertEquals(1, cache.get("a") { ++fills })
        // 400 ms is past the 300 ms lifetime, and the size is read without a get, so expired
        // entries must be gone without being read.
        Thread.sleep(400)
        assertEquals(0, cache.size)
        assertEquals(2, cache.get("a") { ++fills })
        // With a cap of 2, storing b (fill 3) and c (fill 4) after a (fill 2) drops a, the oldest,
        // so the next get of a fills again and returns 5.
        cache.get("b") { ++fills }
        cache.get("c") { ++fills }
        assertEquals(2, cache.size)
        assertEquals(5, cache.get("a") { ++fills })
        // A failing fill throws out of get and leaves nothing stored, so d fills again: the count
        // becomes 6 and the fill returns 7.
        assertFailsWith<IllegalStateException> { cache.get("d") { error("no") } }
        assertEquals(7, cache.get("d") { ++fills + 1 })
    }

    @Test
    fun `writer refuses an update against a stale version`(@TempDir dir: Path) {
        val writer = DocumentWriter(dir)
        val file = dir.resolve("api/openapi.yaml").toString()
        writer.write(file, "a: 1\n", Author.USER)
        val read = writer.read(file)
        writer.write(file, "a: 2\n", Author.USER)
        // read.version was taken before the second write, so the update against it is refused with
        // 409; the next line passes a fresh version and succeeds.
        assertEquals(409, assertFailsWith<ApiException> { writer.update(file, "a: 3\n", read.version, Author.ASSISTANT) }.status)
        writer.update(file, "a: 3\n", writer.read(file).version, Author.ASSISTANT)
        assertEquals("a: 3\n", writer.read(file).text)
        // A sibling of the folder lies outside it, so even a read there is refused with 403.
        assertEquals(403, assertFailsWith<ApiException> { writer.read(dir.resolveSibling("x").toString()) }.status)
    }

    private val json = """
        {
          "openapi": "3.1.0",
          "paths": {
            "/a": {"get": {"description": "old", "responses": {}}},
            "/b": {
              "get": {
                "responses": {}
              },
              "post": {}
            }
          }
        }
    """.trimIndent()

    private val yaml = """
        openapi: 3.1.0   # kept
        paths:
          "/a":
            get:
              description: |
                old text
                on two lines

              responses: {}
          /b:
            get:
              responses:
                '200': {description: ok}
            post: {}
    """.trimIndent()

    @Test
    fun `operation finder changes one description and nothing else`() {
        // Only the quoted value changes, and the quotes in the new text come out escaped as \".
        assertEquals(json.replace("\"old\"", "\"new \\\"one\\\"\""), OperationFinder.parse(json, "get", "/a")("new \"one\""))
        // The second edit parses the output of the first. A get with no description gets one
        // inserted as its first key at the child indent, and the empty post object gets it inline.
        assertEquals(
            json.replace("\"get\": {\n", "\"get\": {\n        \"description\": \"new\",\n").replace("\"post\": {}", "\"post\": {\"description\": \"new\"}"),
            OperationFinder.parse(OperationFinder.parse(json, "get", "/b")("new"), "post", "/b")("new"),
        )
        // A block scalar and its two lines become one quoted line, while the blank line after it
        // and the comment on the openapi line stay.
        assertEquals(yaml.replace("      description: |\n        old text\n        on two lines\n", "      description: \"new\"\n"), OperationFinder.parse(yaml, "get", "/a")("new"))
        assertEquals(yaml.replace("  /b:\n    get:\n", "  /b:\n    get:\n      description: \"new\"\n"), OperationFinder.parse(yaml, "get", "/b")("new"))
        // A missing method or path gives 404. YAML's inline post {} gives 422, although JSON's {}
        // takes an edit, and malformed JSON also gives 422.
        assertEquals(404, assertFailsWith<ApiException> { OperationFinder.parse(yaml, "put", "/b") }.status)
        assertEquals(404, assertFailsWith<ApiException> { OperationFinder.parse(json, "get", "/c") }.status)
        assertEquals(422, assertFailsWith<ApiException> { OperationFinder.parse(yaml, "post", "/b") }.status)
        assertEquals(422, assertFailsWith<ApiException> { OperationFinder.parse("{\"paths\": {\"/a\" 1}}", "get", "/a") }.status)
    }
}
