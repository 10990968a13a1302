/*
 * Maps Next.js page files to ApiPage records for both routers. isPagePath judges a path alone.
 * buildPage strips the project directory and an optional src/, branches on app or pages, and asks
 * PathRules for the URL key. It then attaches layout or _app files found in the given file set,
 * plus captions. handlerName supplies the page's operation from the default export.
 */
package apidoc.scan

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiPage

/**
 * Turns Next.js page files into [ApiPage]s. A leading `src/` directory is not part of the route.
 * The app router reads the `layout.*` files around a page and captions its `@slot` segments;
 * the pages router reads its `_app.*` file. An optional catch-all as the last segment is
 * noted in the captions.
 */
internal object NextPageScanner {

    /**
     * Lookup order: when one directory holds several layout or _app variants, the earlier
     * extension here is the one reported.
     */
    private val extensions: List<String> = listOf("tsx", "jsx", "ts", "js")

    /** Is the path an app router `page.*` file, or a file under `pages/` outside `pages/api`? */
    fun isPagePath(path: String): Boolean {
        val parts = path.split('/')
        var result = false
        if (parts.last().substringAfterLast('.') in extensions) {
            if (parts.last().substringBeforeLast('.') == "page") {
                // A page.* file counts when any ancestor directory is named app, not just the top
                // one.
                result = "app" in parts.dropLast(1)
            }
            if (!result) {
                // Only the first pages directory counts; it must be followed by something that is
                // not exactly api, so pages/index.tsx is true and pages/api/users.ts is false.
                val index = parts.indexOf("pages")
                result = (index >= 0 && index < parts.lastIndex
                    && parts.getOrNull(index + 1) != "api")
            }
        }
        return result
    }

    /** Builds the page for a file under [fileDir]. Layouts and `_app`s are looked up in [files]. */
    fun buildPage(fc: DiscoveryContext, fileDir: String, files: Set<String>): ApiPage? {
        val path = fc.source.path
        val dir = if (fileDir.isEmpty()) ""
            else {
                "$fileDir/"
            }
        // Example: fileDir web and path web/src/app/blog/page.tsx give [src, app, blog, page.tsx],
        // srcPrefixLength 1 and packageRoot web/src/.
        val logicalParts = path.removePrefix(dir).split('/')
        val srcPrefixLength = if (logicalParts.firstOrNull() == "src") 1 else 0
        val packageRoot = dir + logicalParts.take(srcPrefixLength).joinToString("") { part -> "$part/" }
        val declaration = ModuleExports.defaultExportStatement(fc)
        // Null when there is no default export or its name cannot be read.
        val operation = declaration?.let { handlerName(fc, it) }
        var page: ApiPage?
        when (logicalParts.getOrNull(srcPrefixLength)) {
            "app" -> {
                page = null
                // Here app must sit directly under the package root, and only a file whose base
                // name is page yields a page.
                if (logicalParts.last().substringBeforeLast('.') == "page") {
                    // The directories between app/ and the file, e.g. [blog] for
                    // app/blog/page.tsx.
                    val dirs = logicalParts.subList(
                        srcPrefixLength + 1,
                        logicalParts.size - 1,
                    )
                    val route = PathRules.appRoute(dirs)
                    if (route != null) {
                        page = ApiPage(
                            key = route,
                            framework = "nextjs",
                            module = fc.evidenceOf(fc.tree.root),
                            operation = operation,
                            // One layout per directory level, from `app/` down to the page's own directory
                            wrappers = (0..dirs.size).mapNotNull { upTo ->
                                val layoutDir = packageRoot + (listOf("app") + dirs.take(upTo)).joinToString("/")
                                // For dirs [blog] this tries web/src/app/layout.* then
                                // web/src/app/blog/layout.*, keeping only levels where a file
                                // exists, outermost first.
                                extensions
                                    .firstOrNull { "$layoutDir/layout.$it" in files }
                                    ?.let { ApiEvidence("$layoutDir/layout.$it", 1, 1) }
                            },
                            captions = dirs
                                .filter { it.startsWith("@") }
                                .map { "Shown in the $it slot of its layout, beside the page at the same URL" } +
                                listOfNotNull(
                                    if (PathRules.isOptionalCatchAll(dirs))
                                        "The last segment is an optional catch-all: the page also shows without it"
                                    else
                                        null,
                                ),
                        )
                    }
                }
            }
            "pages" -> {
                page = null
                // Segments after pages/ with the extension dropped: pages/blog/[id].tsx becomes
                // [blog, [id]].
                val route = logicalParts.subList(srcPrefixLength + 1, logicalParts.size).let {
                    it.dropLast(1) + it.last().substringBeforeLast('.')
                }
                val pagePath = if (route.firstOrNull() != "api") PathRules.pagesRoute(route) else null
                if (pagePath != null) {
                    val caption = if (PathRules.isOptionalCatchAll(route))
                        "The last segment is an optional catch-all: the page also shows without it"
                    else
                        null
                    // Only the _app beside the package's own pages/ directory is considered.
                    val wrapper = extensions
                        .map { "${packageRoot}pages/_app.$it" }
                        .firstOrNull { it in files }
                        ?.let { ApiEvidence(it, 1, 1) }
                    page = ApiPage(
                        key = pagePath,
                        framework = "nextjs",
                        module = fc.evidenceOf(fc.tree.root),
                        operation = operation,
                        wrappers = listOfNotNull(wrapper),
                        captions = listOfNotNull(caption),
                    )
                }
            }
            else -> page = null
        }
        return page
    }

    /**
     * Tries the declaration field, then value, then the first named child. export default function
     * Home gives Home, and a bare identifier gives its text. An unnamed function or an arrow
     * function gives null.
     */
    private fun handlerName(fc: DiscoveryContext, declaration: SyntaxNode): String? {
        val node = declaration.field("declaration")
            ?: declaration.field("value")
            ?: declaration.firstNamedChild()
            ?: return null
        return when (node.type) {
            "function_declaration", "function_expression", "function", "class_declaration", "class" ->
                node.field("name")?.let(fc::sourceText)
            "identifier" -> fc.sourceText(node)
            else -> null
        }
    }
}
