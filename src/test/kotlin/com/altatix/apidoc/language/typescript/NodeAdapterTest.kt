/*
 * Scans JavaScript and TypeScript sources held in memory and checks the Express and Fastify
 * endpoints found. It covers routers mounted in the same file, method arrays, literal body
 * schemas, and the diagnostics given for routers, plugins and paths that cannot be followed.
 */
package com.altatix.apidoc.language.typescript

import apidoc.scan.ApiScanner
import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class NodeAdapterTest {
    /**
     * Each pair is a relative path and its text, with the margin removed.
     */
    private fun scan(vararg sources: Pair<String, String>) =
        ApiScanner().scan(sources.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    @Test
    fun `express router mounted in its file gets the prefix and one required from another file is reported`() {
        val result = scan(
            "app.js" to """
                const express = require('express');
                const users = require('./routes/users');
                const app = express();
                const api = express.Router();
                api.get('/orders/:orderId', (req, res) => res.json({}));
                app.use('/api', api);
                app.use('/users', users);
            """,
            "routes/users.js" to """
                const express = require('express');
                const router = express.Router();
                router.delete('/:id', (req, res) => res.end());
                module.exports = router;
            """,
        )
        // The api router is mounted in the same file, so /api joins it and :orderId becomes
        // {orderId}. The users router comes from another file and yields no endpoint.
        assertEquals(listOf("GET /api/orders/{orderId}"), result.endpoints.map { "${it.method} ${it.path}" })
        assertEquals(listOf("{orderId}"), result.endpoints.single().parameters.map { "{${it.name}}" })
        assertEquals(
            listOf("IMPORTED_ROUTER app.js:7", "UNRESOLVED_ROUTE routes/users.js:3"),
            result.diagnostics.map { "${it.code} ${it.source?.file}:${it.source?.startLine}" }.sorted(),
        )
    }

    @Test
    fun `fastify routes read methods, url and a literal body schema, refs, wildcards and plugins are reported`() {
        val result = scan(
            "server.ts" to """
                import Fastify from 'fastify';
                const app = Fastify({ logger: true });
                app.route({
                  method: ['GET', 'PUT'],
                  url: '/items/:id',
                  schema: { body: { type: 'object', properties: { name: { type: 'string' } }, required: ['name'] } },
                  handler: async () => ({}),
                });
                app.post('/refs', { schema: { body: { ${'$'}ref: 'Item#' } } }, async () => ({}));
                app.get('/files/*', async () => ({}));
                app.register(require('./plugin'), { prefix: '/v1' });
            """,
        )
        assertEquals(
            listOf("GET /items/{id}", "PUT /items/{id}", "POST /refs"),
            result.endpoints.map { "${it.method} ${it.path}" },
        )
        // A literal schema object becomes nested maps and lists.
        assertEquals(
            mapOf("type" to "object", "properties" to mapOf("name" to mapOf("type" to "string")), "required" to listOf("name")),
            result.endpoints.first().requestBody,
        )
        // ${'$'} puts a literal $ in the raw string, and the $ref body is kept only as
        // x-unresolved.
        assertEquals(listOf("x-unresolved"), result.endpoints.last().requestBody?.keys?.toList())
        assertEquals(listOf("PLUGIN_ROUTES", "UNSUPPORTED_PATH"), result.diagnostics.map { it.code }.sorted())
    }
}
