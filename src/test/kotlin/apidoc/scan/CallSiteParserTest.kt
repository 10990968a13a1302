/*
 * Covers the helpers that assemble route paths: joining path pieces, and folding named string
 * constants into values that routes can refer to.
 */
package apidoc.scan

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class CallSiteParserTest {
    @Test
    fun `joinPath trims slashes, drops empty segments and keeps a final trailing slash`() {
        // "/api/", "" and "users" join to /api/users, because slashes are trimmed and the empty
        // piece is dropped. A trailing slash on the last piece survives, and a lone slash or no
        // pieces at all give the root.
        assertEquals("/api/users", CallSiteParser.joinPath(listOf("/api/", "", "users")))
        assertEquals("/api/users/", CallSiteParser.joinPath(listOf("api", "users/")))
        assertEquals("/", CallSiteParser.joinPath(listOf("/")))
        assertEquals("/", CallSiteParser.joinPath(emptyList()))
    }

    @Test
    fun `constants fold concatenation and templates, and ambiguous names stay unresolved`() {
        // ROOT folds into USERS, and USERS into the template ITEM. TWICE is defined twice and
        // DYNAMIC depends on a call, so neither appears in the result.
        val text = """
            const val ROOT = "/api"
            val USERS = ROOT + "/users"
            val ITEM = "${'$'}{USERS}/{id}"
            val TWICE = "/a"
            val TWICE = "/b"
            val DYNAMIC = ROOT + path()
        """.trimIndent()
        val constants = ConstantCollector.collectConstants(
            DiscoveryContext(com.altatix.apidoc.ApiSource("C.kt", text), SourceTree("kotlin", text)),
        )
        assertEquals(mapOf("ROOT" to "/api", "USERS" to "/api/users", "ITEM" to "/api/users/{id}"), constants)
    }
}
