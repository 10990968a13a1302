/*
 * Exercises ApiDocManager end to end over a temporary project folder: drafting and exporting
 * OpenAPI documents, listing endpoints, pages and spec files, importing specs, describing
 * operations with a model, comparing contracts between git revisions and the working tree,
 * fingerprinting, and cache reporting. Each test writes source files with write, builds a manager
 * on that folder with manager, and calls manager methods inside runBlocking. Failures are checked
 * through the HTTP status carried by ApiException.
 */
package com.altatix.apidoc

import apidoc.scan.ApiException
import apidoc.scan.CacheRegistry
import apidoc.scan.DocumentWriter
import apidoc.scan.FileIndex
import apidoc.scan.OpenApiJson
import apidoc.scan.RevisionStore
import com.altatix.apidoc.stub.StubModelEnricher
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.ApiSpecImportRequest
import com.altatix.client.request.OperationDescriptionRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ApiDocManagerTest {
    /**
     * JUnit gives each test a fresh empty folder, so the tests do not share files.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Yields one GET endpoint with an integer path parameter item_id, and is reused by most tests.
     */
    private val flask = """
        from flask import Flask, jsonify
        app = Flask(__name__)

        @app.get("/items/<int:item_id>")
        def get_item(item_id):
            return jsonify({"id": item_id})
    """.trimIndent() + "\n"

    private val express = """
        const express = require('express');
        const app = express();
        app.get('/users/:id', (req, res) => {
          res.json({ id: req.params.id });
        });
    """.trimIndent() + "\n"

    /**
     * Parent folders are created first, so nested paths such as "app/about/page.tsx" can be
     * written.
     */
    private fun write(path: String, text: String) {
        Files.createDirectories(dir.resolve(path).parent)
        Files.writeString(dir.resolve(path), text)
    }

    /**
     * model chooses between the stub enricher and no enricher, so tests can check both the model
     * path and the 503 path. Index, writer and revision store all work on the same temporary
     * folder.
     */
    private fun manager(model: Boolean = true) = ApiDocManager(
        FileIndex(dir),
        enricher = if (model) StubModelEnricher() else null,
        writer = DocumentWriter(dir),
        revisions = RevisionStore.open(dir),
    )

    /**
     * Fetches document.paths[path][method] as a map; a missing key fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun operation(document: Map<String, Any?>, path: String, method: String) =
        ((document["paths"] as Map<String, Any?>)[path] as Map<String, Any?>)[method] as Map<String, Any?>

    @Test
    fun `draft documents each endpoint with its source`() = runBlocking {
        write("app.py", flask)
        // Title and version from the request end up in the document's info block.
        val result = manager().generateDraft(ApiDocRequest("Shop", "2.0"))
        val get = operation(result.document, "/items/{item_id}", "get")
        assertEquals(mapOf("title" to "Shop", "version" to "2.0"), result.document["info"])
        // Each operation records in x-source the file it came from.
        assertEquals("app.py", (get["x-source"] as Map<*, *>)["file"])
        assertTrue((get["parameters"] as List<*>).any { (it as Map<*, *>)["name"] == "item_id" })
    }

    @Test
    fun `export writes json and yaml and refuses other formats`() = runBlocking {
        write("app.py", flask)
        val manager = manager()
        for (format in listOf("json", "yaml")) {
            // The same parse reads both the JSON and the YAML export, and each is expected to be
            // OpenAPI 3.1.0.
            val document = OpenApiJson.parse(manager.exportDocument(ApiDocRequest(), format))
            assertEquals("3.1.0", document["openapi"])
            assertNotNull(operation(document, "/items/{item_id}", "get"))
        }
        // Any format other than json or yaml is refused with status 400.
        assertEquals(400, assertFailsWith<ApiException> { manager.exportDocument(ApiDocRequest(), "xml") }.status)
    }

    @Test
    fun `endpoints lists the routes of Flask and Express`() = runBlocking {
        write("app.py", flask)
        write("server.js", express)
        val list = manager().listEndpoints()
        // Endpoints from both languages are listed together, Python before JavaScript.
        assertEquals(listOf("app.py GET /items/{item_id}", "server.js GET /users/{id}"), list.endpoints.map { "${it.file} ${it.method} ${it.path}" })
    }

    @Test
    fun `routes lists the pages of the folder`() = runBlocking {
        // The config file and app/about/page.tsx give one page, keyed "/about".
        write("next.config.js", "module.exports = {};\n")
        write("app/about/page.tsx", "export default function About() { return <p>About</p> }\n")
        assertEquals(listOf("/about"), manager().listRoutes().pages.map { it.key })
    }

    @Test
    fun `file gives the routes of one file only`() = runBlocking {
        write("app.py", flask)
        write("server.js", express)
        write("src/UserController.java", "import org.springframework.web.bind.annotation.*;\n@RestController @RequestMapping(\"/api/users\")\n" +
            "public class UserController { @GetMapping(\"/{id}\") public String get(@PathVariable String id) { return id; } }\n")
        write("jvm/ChatEndpoint.java", "@ServerEndpoint(\"/ws/chat/{room}\")\npublic class ChatEndpoint {}\n")
        val manager = manager()
        // Only routes from the named file come back: Express, a Spring class plus method mapping,
        // and a Java websocket endpoint. A file with no routes gives an empty list.
        assertEquals(listOf("/users/{id}"), manager.routesForFile("server.js").map { it.path })
        assertEquals(listOf("/api/users/{id}"), manager.routesForFile("src/UserController.java").map { it.path })
        assertEquals(listOf("/ws/chat/{room}"), manager.routesForFile("jvm/ChatEndpoint.java").map { it.path })
        assertEquals(emptyList(), manager.routesForFile("README.md"))
    }

    @Test
    fun `specs lists the OpenAPI and Swagger documents`() = runBlocking {
        write("docs/swagger.yaml", "swagger: '2.0'\n")
        write("openapi.json", "{}")
        write("petstore.openapi.json", "{}")
        // Only docs/swagger.yaml and openapi.json are expected as spec files, so
        // petstore.openapi.json is left out.
        assertEquals(listOf("docs/swagger.yaml", "openapi.json"), manager().listSpecFiles())
    }

    @Test
    fun `draft with a sourceFile returns that document`() = runBlocking {
        write("app.py", flask)
        write("openapi.json", """{"openapi": "3.1.0", "info": {"title": "Kept", "version": "1"}, "paths": {}}""")
        val manager = manager()
        // With sourceFile, the stored document comes back as it is, and the endpoint list is
        // empty.
        val result = manager.generateDraft(ApiDocRequest(sourceFile = "openapi.json"))
        assertEquals("Kept", (result.document["info"] as Map<*, *>)["title"])
        assertEquals(emptyList(), result.endpoints)
        // Naming a file that is not a spec document gives 404.
        assertEquals(404, assertFailsWith<ApiException> { manager.generateDraft(ApiDocRequest(sourceFile = "app.py")) }.status)
    }

    @Test
    fun `import writes a new document once and refuses unknown extensions`() = runBlocking {
        val manager = manager()
        val text = "openapi: 3.1.0\ninfo: {title: Pets, version: '1'}\npaths: {}\n"
        // "Pets.yaml" is stored as api/pets/openapi.yaml. Importing the same text again returns
        // that same path, while different text goes to a new "pets-2" folder.
        assertEquals(mapOf("sourceFile" to "api/pets/openapi.yaml"), manager.importSpec(ApiSpecImportRequest("Pets.yaml", text)))
        assertEquals(mapOf("sourceFile" to "api/pets/openapi.yaml"), manager.importSpec(ApiSpecImportRequest("Pets.yaml", text)))
        assertEquals(mapOf("sourceFile" to "api/pets-2/openapi.yaml"), manager.importSpec(ApiSpecImportRequest("Pets.yaml", text + "# v2\n")))
        // The stored file holds the imported text exactly as sent.
        assertEquals(text, Files.readString(dir.resolve("api/pets/openapi.yaml")))
        // A .txt upload is refused with 422.
        assertEquals(422, assertFailsWith<ApiException> { manager.importSpec(ApiSpecImportRequest("pets.txt", text)) }.status)
    }

    @Test
    fun `describe writes the model's description into the document, 503 without a model`() = runBlocking {
        write("app.py", flask)
        // The exported JSON is stored as the spec file that describeEndpoint later reads and
        // updates.
        write("openapi.json", manager().exportDocument(ApiDocRequest(), "json"))
        val request = OperationDescriptionRequest("openapi.json", "GET", "/items/{item_id}")
        // Without an enricher, describing an operation fails with 503.
        assertEquals(503, assertFailsWith<ApiException> { manager(model = false).describeEndpoint(request) }.status)
        val description = manager().describeEndpoint(request).getValue("description")
        assertTrue("get_item" in description, description)
        // The description returned is also written into openapi.json under the operation.
        assertEquals(description, operation(OpenApiJson.parse(Files.readString(dir.resolve("openapi.json"))), "/items/{item_id}", "get")["description"])
    }

    @Test
    fun `draft with enrich describes each endpoint`() = runBlocking {
        write("app.py", flask)
        val result = manager().generateDraft(ApiDocRequest(enrich = true))
        // With enrich, each endpoint gets a description starting with its method and path, and the
        // document's operation carries the same text.
        assertTrue(result.endpoints.single().description!!.startsWith("GET /items/{item_id}"))
        assertEquals(result.endpoints.single().description, operation(result.document, "/items/{item_id}", "get")["description"])
        assertEquals(503, assertFailsWith<ApiException> { manager(model = false).generateDraft(ApiDocRequest(enrich = true)) }.status)
    }

    @Test
    fun `compare finds the endpoints changed between commits and in the working tree`() = runBlocking {
        // Builds a repository with two commits, the first holding only app.py and the second
        // adding server.js, so each revision has a known set of routes.
        Git.init().setDirectory(dir.toFile()).call().use { git ->
            write("app.py", flask)
            git.add().addFilepattern(".").call()
            git.commit().setMessage("one").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
            write("server.js", express)
            git.add().addFilepattern(".").call()
            git.commit().setMessage("two").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
        }
        val manager = manager()
        val commits = manager.compareContracts("HEAD~1", "HEAD")
        // Only the Express route differs between the two commits.
        assertEquals(listOf(ApiChange("added", "GET", "/users/{id}")), commits.changes)
        // The base commit has one route and the head commit has two.
        assertEquals(1 to 2, commits.baseRoutes to commits.headRoutes)
        write("app.py", flask.replace("@app.get", "@app.post"))
        // "WORKTREE" compares against the uncommitted files. Switching the Flask decorator from
        // get to post shows as one route added and one removed.
        val worktree = manager.compareContracts("HEAD", "WORKTREE").changes.map { it.change + " " + it.method }
        assertEquals(listOf("added POST", "removed GET"), worktree.sorted())
    }

    @Test
    fun `fingerprint changes when a source file changes`() = runBlocking {
        write("app.py", flask)
        val manager = manager()
        // The fingerprint stays the same while nothing changes and differs once app.py's content
        // changes.
        val before = manager.fingerprint()
        assertEquals(before, manager.fingerprint())
        write("app.py", flask + "\n# more\n")
        assertNotEquals(before, manager.fingerprint())
    }

    @Test
    fun `caches show each cache's entries`() = runBlocking {
        write("app.py", flask)
        val manager = manager()
        // Entries are counted only after the manager has registered its caches and listEndpoints
        // and generateDraft have filled them.
        val registry = CacheRegistry()
        manager.registerCaches(registry)
        manager.listEndpoints()
        manager.generateDraft()
        // After one listing and one draft, the first two caches hold one entry each and the third
        // is empty.
        assertEquals(
            listOf(1, 1, 0),
            registry.entryCounts().values.toList(),
        )
        // The second registered cache is labeled as holding the scans of the code.
        assertEquals("API docs · scans of the code", registry.entryCounts().keys.elementAt(1))
    }
}
