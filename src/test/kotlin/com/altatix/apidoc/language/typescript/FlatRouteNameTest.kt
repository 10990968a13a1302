/*
 * Checks how FlatRouteName splits flat route file names into segments and how it finds the route a
 * name nests under.
 */
package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.language.typescript.FlatRouteName.Segment
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class FlatRouteNameTest {
    @Test
    fun `dots, params, optional parts, escapes and index give the segments`() {
        // "($lang)" is an optional parameter, the trailing _ is dropped from concerts_, $id is a
        // parameter, and a lone $ becomes {splat}.
        assertEquals(
            listOf(Segment("{lang}", optional = true), Segment("concerts"), Segment("{id}"), Segment("{splat}")),
            FlatRouteName.segments("(\$lang).concerts_.\$id.\$"),
        )
        assertEquals(listOf(Segment("sitemap.xml")), FlatRouteName.segments("sitemap[.]xml"))
        // Names starting with _ give segments with no path, and _index is marked as an index.
        assertEquals(listOf(Segment(null), Segment(null, index = true)), FlatRouteName.segments("_auth._index"))
    }

    @Test
    fun `a route nests in the longest route its leading parts name, unless a part ends in _`() {
        val names = setOf("concerts", "concerts.\$id", "concerts.\$id.edit", "_auth", "_auth.login")
        assertEquals("concerts.\$id", FlatRouteName.parentKey("concerts.\$id.edit", names))
        assertEquals("_auth", FlatRouteName.parentKey("_auth.login", names))
        // concerts_ ends in _, so the route nests under nothing, even though concerts exists.
        assertNull(FlatRouteName.parentKey("concerts_.mine", names + "concerts_.mine"))
    }
}
