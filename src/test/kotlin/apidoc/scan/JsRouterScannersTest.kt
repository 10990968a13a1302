/*
 * Tests Koa and Hono routers, including routers defined in one file and mounted in another, whose
 * prefixes stack. It also tests the ImportResolver helpers that turn JS module specifiers into
 * candidate files.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class JsRouterScannersTest {
    private fun scan(vararg sources: Pair<String, String>) =
        ApiScanner().scan(sources.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    @Test
    fun `koa router imported from another file is mounted under the prefixes of both routers`() {
        // Mounting stacks /api over /users. The named router.post takes its first argument as the
        // handler name, and '/' collapses to /api/users. router.all is listed once as GET with a
        // note. put(PATH, ...) has no literal path and is diagnosed at routes/users.ts:6.
        val result = scan(
            "routes/users.ts" to """
                import Router from '@koa/router';
                const router = new Router({ prefix: '/users' });
                router.get('/:id', async (ctx) => {});
                router.post('create-user', '/', async (ctx) => {});
                router.all('/any', async (ctx) => {});
                router.put(PATH, async (ctx) => {});
                export default router;
            """,
            "app.ts" to """
                import Koa from 'koa';
                import Router from '@koa/router';
                import users from './routes/users';
                const app = new Koa();
                const api = new Router({ prefix: '/api' });
                api.use(users.routes());
                app.use(api.routes());
            """,
        )
        assertEquals(
            listOf("GET /api/users/{id}", "POST /api/users", "GET /api/users/any"),
            result.endpoints.map { "${it.method} ${it.path}" },
        )
        assertEquals("create-user", result.endpoints[1].handler)
        assertTrue("The route answers every method" in result.endpoints[2].notes)
        assertEquals(listOf("UNRESOLVED_ROUTE routes/users.ts:6"), result.diagnostics.map { "${it.code} ${it.source?.file}:${it.source?.startLine}" })
    }

    @Test
    fun `hono app with a base path mounts an imported app and chains handler-only calls onto the last path`() {
        // basePath('/api') prefixes every route, including the books app mounted at /books, and
        // on() with a method list gives one endpoint per method. The handler-only .post reuses
        // /health, and a chain inside parentheses is still followed. Size 7 also rules out
        // duplicates that the set would hide.
        val result = scan(
            "books.ts" to """
                import { Hono } from 'hono';
                const books = new Hono();
                books.get('/:id', (c) => c.json({}));
                books.on(['PUT', 'PATCH'], '/:id', (c) => c.json({}));
                export default books;
            """,
            "index.ts" to """
                import { Hono } from 'hono';
                import books from './books';
                const app = new Hono().basePath('/api');
                app.route('/books', books);
                app.get('/health', (c) => c.text('ok')).post((c) => c.text('ok'));
                (app.get('/ping', (c) => c.text('ok'))).delete('/ping', (c) => c.text('ok'));
            """,
        )
        assertEquals(
            setOf(
                "GET /api/books/{id}", "PUT /api/books/{id}", "PATCH /api/books/{id}", "GET /api/health", "POST /api/health",
                "GET /api/ping", "DELETE /api/ping",
            ),
            result.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        assertEquals(7, result.endpoints.size)
    }

    @Test
    fun `js module specifiers resolve from the importer or the root and match files by extension or index`() {
        // Relative specifiers resolve from the importer's folder. @/ tries the root and then
        // root/src, and a bare package name gives nothing. matches accepts a folder's index file
        // but not a file with another extension, such as .json.
        assertEquals(listOf("lib/db"), ImportResolver.resolve("src/app.ts", "../lib/db", ""))
        assertEquals(listOf("web/lib/a", "web/src/lib/a"), ImportResolver.resolve("web/app/page.tsx", "@/lib/a", "web"))
        assertEquals(emptyList(), ImportResolver.resolve("src/app.ts", "express", ""))
        assertTrue(ImportResolver.matches("lib/db", "lib/db/index.js"))
        assertFalse(ImportResolver.matches("lib/db", "lib/db.json"))
    }
}
