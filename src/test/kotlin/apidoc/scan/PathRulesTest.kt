/*
 * Checks the rules that turn Next.js app and pages router folder segments into URL paths. appRoute
 * and pagesRoute take the segment list and return an OpenAPI-style path, or null when the folders
 * give no route, and isOptionalCatchAll tells whether a route's catch-all is optional.
 */
package apidoc.scan

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PathRulesTest {
    @Test
    fun `app router folders drop groups and slots and turn brackets into parameters`() {
        // "(store)" groups and "@modal" slots add nothing to the path, while [id] and [...rest]
        // each become a parameter.
        assertEquals("/shop/{id}/{rest}", PathRules.appRoute(listOf("(store)", "shop", "@modal", "[id]", "[...rest]")))
        assertEquals("/docs/{slug}", PathRules.appRoute(listOf("docs", "[[...slug]]")))
        // An empty segment list maps to the root path.
        assertEquals("/", PathRules.appRoute(emptyList()))
    }

    @Test
    fun `private folders and mixed segments are no routes`() {
        // An underscore-prefixed folder, a segment mixing text with brackets and empty brackets
        // each give null rather than a path.
        assertNull(PathRules.appRoute(listOf("_lib", "users")))
        assertNull(PathRules.appRoute(listOf("user-[id]")))
        assertNull(PathRules.pagesRoute(listOf("blog", "[]")))
    }

    @Test
    fun `pages router index names its folder and _app is no page`() {
        // An index file takes its folder's path, so "blog/index" is "/blog" and a lone "index" is
        // "/".
        assertEquals("/blog", PathRules.pagesRoute(listOf("blog", "index")))
        assertEquals("/", PathRules.pagesRoute(listOf("index")))
        assertNull(PathRules.pagesRoute(listOf("_app")))
    }

    @Test
    fun `only a last double-bracket catch-all is optional`() {
        assertTrue(PathRules.isOptionalCatchAll(listOf("docs", "[[...slug]]")))
        assertFalse(PathRules.isOptionalCatchAll(listOf("docs", "[...slug]")))
        // A double-bracket catch-all is optional only as the last segment; followed by "edit" it
        // is not.
        assertFalse(PathRules.isOptionalCatchAll(listOf("[[...slug]]", "edit")))
    }
}
