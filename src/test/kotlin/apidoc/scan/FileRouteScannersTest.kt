/*
 * These scanners take routes from file paths and exported names, not from call sites. Each test
 * passes the framework's config file along with its route files. The helper renders endpoints as
 * "framework METHOD path", so framework attribution is checked too. The Next.js and Remix cases
 * also check the pages and server actions of the scan. Route-like files that export no handler, or
 * use a segment form the scanner rejects, become NO_HANDLER or UNRESOLVED_ROUTE diagnostics.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The scanners that route by file names: Next.js, Nuxt, SvelteKit and Remix. */
class FileRouteScannersTest {
    private fun scan(vararg files: Pair<String, String>): ApiScan =
        ApiScanner().scan(files.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    private fun ApiScan.routes(): Set<String> = endpoints.map { "${it.framework} ${it.method} ${it.path}" }.toSet()

    @Test
    fun `Next route handlers, pages and server actions`() {
        // Groups like (shop) are dropped, [id] becomes {id} and the catch-all [...rest] becomes
        // {rest}. In app routes, the methods are the names of exported functions or consts. Under
        // pages/api they come from the case labels of the switch on req.method.
        val result = scan(
            "next.config.js" to "module.exports = {}",
            "app/(shop)/users/[id]/route.ts" to """
                export async function GET(request: Request) { return Response.json({}) }
                export const POST = async (request: Request) => Response.json({})
            """,
            "app/empty/route.ts" to "export const dynamic = 'force-dynamic'",
            "pages/api/items/[...rest].ts" to """
                export default function handler(req, res) {
                  switch (req.method) { case "GET": return res.json([]); case "DELETE": return res.end() }
                }
            """,
            "app/layout.tsx" to "export default function Root({ children }) { return <html>{children}</html> }",
            "app/actions.ts" to """
                'use server'
                export async function save(data: FormData) {}
            """,
            "app/blog/[slug]/page.tsx" to """
                import { save } from '../../actions'
                export default function Post() { return <form action={save}><button /></form> }
            """,
        )
        assertEquals(setOf("nextjs GET /users/{id}", "nextjs POST /users/{id}", "nextjs GET /api/items/{rest}", "nextjs DELETE /api/items/{rest}"), result.routes())
        assertEquals(listOf("id"), result.endpoints.first { it.path == "/users/{id}" }.parameters.map { it.name })
        // This route.ts exports only a config constant, so it has no handler.
        assertEquals("app/empty/route.ts", result.diagnostics.single { it.code == "NO_HANDLER" }.source?.file)
        // The exported save in the 'use server' file becomes an action with the id file#name. Its
        // use as a form action in the blog page is recorded.
        val action = result.actions.single()
        assertEquals("app/actions.ts#save" to listOf("app/blog/[slug]/page.tsx" to "form"), action.id to action.uses.map { it.source.file to it.kind })
        // The page key comes from its folder path with [slug] as {slug}, and its operation from
        // the default export's name. app/layout.tsx wraps it, and the page links to the action's
        // id.
        val page = result.pages.single()
        assertEquals(listOf("/blog/{slug}", "Post", "app/layout.tsx", action.id), listOf(page.key, page.operation, page.wrappers.single().file, page.actionIds.single()))
    }

    @Test
    fun `Nuxt server files route by name and need a default export`() {
        // The .get suffix sets the method and server/api keeps its /api prefix. server/routes adds
        // no prefix, so index.ts maps to / and, with no suffix, answers every method.
        // orders.post.ts has no default export and gives NO_HANDLER.
        val result = scan(
            "nuxt.config.ts" to "export default defineNuxtConfig({})",
            "server/api/users/[id].get.ts" to "export default defineEventHandler((event) => ({}))",
            "server/routes/index.ts" to "export default defineEventHandler(() => 'ok')",
            "server/api/orders.post.ts" to "export const x = 1",
        )
        assertEquals(setOf("nuxt GET /api/users/{id}", "nuxt GET /"), result.routes())
        assertTrue(result.endpoints.single { it.path == "/" }.notes.any { "answers every method" in it })
        assertEquals("server/api/orders.post.ts", result.diagnostics.single { it.code == "NO_HANDLER" }.source?.file)
    }

    @Test
    fun `SvelteKit server routes drop groups and reject mixed folders`() {
        // [id=integer] keeps only the name before the matcher, and the optional [[lang]] becomes
        // {lang}. user-[id] mixes text and a parameter in one segment, which is reported as
        // UNRESOLVED_ROUTE instead of being routed.
        val result = scan(
            "svelte.config.js" to "export default {}",
            "src/routes/(app)/users/[id=integer]/+server.ts" to """
                export async function GET({ params }) { return new Response() }
                export const DELETE = async () => new Response()
            """,
            "src/routes/[[lang]]/+server.ts" to "export function GET() {}",
            "src/routes/user-[id]/+server.ts" to "export function GET() {}",
        )
        assertEquals(setOf("sveltekit GET /users/{id}", "sveltekit DELETE /users/{id}", "sveltekit GET /{lang}"), result.routes())
        assertEquals("src/routes/user-[id]/+server.ts", result.diagnostics.single { it.code == "UNRESOLVED_ROUTE" }.source?.file)
    }

    @Test
    fun `Remix route modules give endpoints and pages`() {
        // Dots split segments and $id becomes {id}. loader gives GET and action gives POST.
        // Modules with only a default component are pages (_index as /), each wrapped by root.tsx.
        // users.$id.tsx has no default export, so it gives no page.
        val result = scan(
            "app/root.tsx" to "export default function App() { return <Outlet /> }",
            "app/routes/_index.tsx" to "export default function Home() { return <p /> }",
            "app/routes/users.tsx" to "export default function Users() { return <Outlet /> }",
            "app/routes/users.\$id.tsx" to """
                export async function loader({ params }) { return json({}) }
                export const action = async ({ request }) => json({})
            """,
        )
        assertEquals(setOf("remix GET /users/{id}", "remix POST /users/{id}"), result.routes())
        assertEquals(
            mapOf("/" to listOf("app/root.tsx"), "/users" to listOf("app/root.tsx")),
            result.pages.associate { it.key to it.wrappers.map { w -> w.file } },
        )
    }
}
