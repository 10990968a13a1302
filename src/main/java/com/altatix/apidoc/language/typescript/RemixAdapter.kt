package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiPage
import com.altatix.apidoc.ApiScan
import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.FrameworkScanner
import apidoc.scan.HttpMethods
import apidoc.scan.ModuleExports
import apidoc.scan.ProjectTree
import apidoc.scan.SyntaxNode
import apidoc.scan.TypeScriptLanguage

/**
 * Reads a Remix app from its route modules: every route is a file under `app/routes/`. This adapter
 * also sees a React Router app in framework mode, where routing lives in one `app/routes.ts` instead
 * of in the file names.
 *
 * A route module serves one URL path with `loader` (GET) and `action` (for the methods that change
 * state). A module with a default export renders a page, so it is reported as a page rather than
 * an endpoint.
 */
class RemixAdapter : FrameworkScanner {

    private val adapterName = "remix"
    override val framework = adapterName

    override fun accepts(file: DiscoveryContext): Boolean {
        val segments = file.source.path.split('/')
        if (segments.last().substringAfterLast('.') !in TypeScriptLanguage.extensions) return false
        // `app/routes` may appear anywhere in the path, as in `web/app/routes/x.tsx`. A route
        // config must sit directly inside `app`.
        val inAppRoutes = segments.windowed(2).any { it[0] == "app" && it[1] == "routes" }
        val isRouteConfig = segments.size >= 2 && segments[segments.size - 2] == "app" &&
            segments.last().startsWith("routes.")
        return inAppRoutes || isRouteConfig
    }

    override fun scan(project: ProjectTree): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val pages = mutableListOf<ApiPage>()
        val diagnostics = mutableListOf<ApiDiagnostic>()

        for (appDir in findRootDirs(project.paths)) {
            // `web/app` gives `web`, and `app` gives an empty base, so the config file is then
            // looked up at the project root.
            val base = appDir.removeSuffix("app").removeSuffix("/")
            val routesFile = SOURCE_EXTENSIONS.map { "$appDir/routes.$it" }
                .firstOrNull { it in project.paths }
            val framework = when {
                routesFile != null -> "react-router"
                SOURCE_EXTENSIONS.any { joinSlash(base, "react-router.config.$it") in project.paths } -> "react-router"
                else -> "remix"
            }

            // Flat routes are read only when there is no `routes.*` file or it cannot be loaded. A
            // `routes.ts` without a default export gives an empty list, not a fallback.
            val routes = routesFile
                ?.let { project.fileAt(it) }
                ?.let { readRouteModule(it, appDir, project.paths, diagnostics) }
                ?: readFlatRoutes(appDir, "routes", project.paths)

            // This never throws, because `findRootDirs` only returns a directory that holds a
            // `root` module with one of these extensions.
            val rootFile = SOURCE_EXTENSIONS.map { "$appDir/root.$it" }.first { it in project.paths }

            for (route in routes.flatMap { it.flatten() }) {
                // Layouts are skipped, but their nested routes are still visited, because
                // `flatten` includes them.
                if (route.layout) continue
                val routeModule = project.fileAt(route.file) ?: continue
                val loader = routeModule.findExport("loader")
                val action = routeModule.findExport("action")
                val layouts = listOf(ApiEvidence(rootFile, 1, 1)) +
                    route.parents.map { ApiEvidence(it, 1, 1) }

                // A module with a default export renders a page.
                val defaultExport = ModuleExports.defaultExportStatement(routeModule)
                if (defaultExport != null) {
                    // `export default function Foo` fills `declaration`, while `export default
                    // Foo` fills `value`.
                    val exported = defaultExport.field("declaration") ?: defaultExport.field("value")
                    val name = when {
                        exported == null -> null
                        // A bare identifier is the component name itself. A named function or
                        // class gives its name, and an anonymous one gives null.
                        exported.type == "identifier" -> routeModule.sourceText(exported)
                        else -> exported.field("name")?.let { routeModule.sourceText(it) }
                    }
                    pages.add(
                        ApiPage(
                            key = route.url,
                            framework = framework,
                            module = routeModule.evidenceOf(routeModule.tree.root),
                            operation = name,
                            wrappers = layouts,
                            loader = loader?.let { routeModule.evidenceOf(it) },
                            action = action?.let { routeModule.evidenceOf(it) },
                            captions = route.notes,
                        )
                    )
                    continue
                }

                // Pages are reported before this check, so a page whose path cannot be written for
                // OpenAPI is still listed.
                if (!HttpMethods.isPlainPath(route.url)) {
                    diagnostics.add(
                        ApiDiagnostic(
                            "UNSUPPORTED_PATH",
                            "${route.url} cannot be written as an OpenAPI path; left out.",
                            ApiEvidence(route.file, 1, 1),
                        )
                    )
                    continue
                }
                loader?.let {
                    endpoints.add(
                        CallSiteParser.buildEndpoint(
                            routeModule, it, framework, "GET", route.url, route.notes,
                        )
                    )
                }
                // The action is recorded once, as POST, and the note names the other methods it
                // may serve.
                action?.let {
                    endpoints.add(
                        CallSiteParser.buildEndpoint(
                            routeModule, it, framework, "POST", route.url,
                            route.notes + "An action answers POST, PUT, PATCH and DELETE alike; it reads request.method to tell them apart",
                        )
                    )
                }
            }
        }
        return ApiScan(endpoints, diagnostics, pages = pages)
    }

    private fun findRootDirs(paths: Set<String>): List<String> =
        paths.filter { path ->
            val base = path.substringAfterLast('/')
            // The root module must sit directly in a folder named `app`: `web/app/root.tsx` gives
            // `web/app`.
            base.substringBeforeLast('.') == "root" && base.substringAfterLast('.') in SOURCE_EXTENSIONS &&
                path.substringBeforeLast('/', "").substringAfterLast('/') == "app"
        }.map { it.substringBeforeLast('/') }.distinct()

    /** One route module, with its URL and the modules of the routes it is nested in. */
    private data class Route(
        val file: String,
        val url: String,
        val parents: List<String>,
        val notes: List<String>,
        val children: List<Route> = emptyList(),
        /** A layout has no URL of its own; it only wraps the routes nested inside it. */
        val layout: Boolean = false,
    ) {
        // Pre-order: each route comes before the routes nested in it.
        fun flatten(): List<Route> = listOf(this) + children.flatMap { it.flatten() }
    }

    /**
     * Reads the routes under `app/<routesDir>/`: a file per route such as `_index.tsx` and
     * `about.tsx`, or a folder per route with a `route` or `index` module inside. The URL, the
     * enclosing routes and whether a route is a layout come from the route names.
     */
    private fun readFlatRoutes(appDir: String, routesDir: String, paths: Set<String>): List<Route> {
        val dir = "$appDir/$routesDir/"
        val byName = mutableMapOf<String, String>() // route name -> file
        for (path in paths.filter { it.startsWith(dir) }.sorted()) {
            val parts = path.removePrefix(dir).split('/')
            if (parts.last().substringAfterLast('.') !in SOURCE_EXTENSIONS) continue
            // Files nested two or more folders deep are not routes, and neither are files in a
            // route folder other than `route` and `index`.
            when (parts.size) {
                // Several files with the same name and different extensions (`about.ts`,
                // `about.tsx`) keep the one that sorts first, not the first in
                // `SOURCE_EXTENSIONS`.
                1 -> byName.putIfAbsent(parts[0].substringBeforeLast('.'), path)
                2 -> {
                    val leaf = parts[1].substringBeforeLast('.')
                    // Paths are walked sorted, and `about.tsx` sorts before `about/route.tsx`. So
                    // a folder's `route` module replaces a flat file of the same name, while a
                    // folder's `index` module is only taken when no file has claimed the name yet.
                    if (leaf == "route" || (leaf == "index" && parts[0] !in byName)) byName[parts[0]] = path
                }
            }
        }
        val parentOf = byName.keys.associateWith { FlatRouteName.parentKey(it, byName.keys) }
        // Follows the parent chain upward, then reverses it so the outermost route comes first.
        // That is the same order as `parents` in the route-module reader.
        fun nesting(key: String): List<String> = generateSequence(parentOf[key]) { parentOf[it] }.toList().reversed()
        return byName.map { (key, file) ->
            val segments = FlatRouteName.segments(key)
            // Segments without a URL part add nothing, so a route made only of those gets `/`.
            val url = "/" + segments.mapNotNull { it.url }.joinToString("/")
            val notes = listOfNotNull(
                "A segment is optional: the route also answers without it".takeIf { segments.any { it.optional } },
            )
            // A route with nested routes is a layout when its last segment adds nothing to the URL,
            // or when one of the nested routes is its index.
            val nested = parentOf.filterValues { it == key }.keys
            val lastSegment = segments.last()
            val layout = when {
                nested.isEmpty() -> false
                lastSegment.url == null && !lastSegment.index -> true
                else -> nested.any { FlatRouteName.segments(it).last().index }
            }
            Route(file, url, nesting(key).map { byName.getValue(it) }, notes, layout = layout)
        }
    }

    /** `app/routes.ts`: a route tree the caller writes out by hand, nested by the extra arguments. */
    private fun readRouteModule(
        file: DiscoveryContext,
        appDir: String,
        paths: Set<String>,
        diagnostics: MutableList<ApiDiagnostic>,
    ): List<Route> {
        val exported = ModuleExports.defaultExportStatement(file) ?: return emptyList()
        // `export default [...]` carries the config in `value`. Other export forms fall back to
        // the first child.
        val config = exported.field("value") ?: exported.firstNamedChild() ?: return emptyList()
        return readRouteNode(file, unwrap(config), appDir, paths, basePath = "", parents = emptyList(), diagnostics)
    }

    private fun readRouteNode(
        file: DiscoveryContext,
        node: SyntaxNode,
        appDir: String,
        paths: Set<String>,
        basePath: String,
        parents: List<String>,
        diagnostics: MutableList<ApiDiagnostic>,
    ): List<Route> {
        // Only arrays, spreads and calls are read. Any other node, such as a variable name, yields
        // no routes and no diagnostic.
        when (node.type) {
            "array" -> return node.children().filterNot { it.isExtra }
                .flatMap { readRouteNode(file, unwrap(it), appDir, paths, basePath, parents, diagnostics) }
            "spread_element" -> return node.firstNamedChild()
                ?.let { readRouteNode(file, unwrap(it), appDir, paths, basePath, parents, diagnostics) }
                .orEmpty()
            "call_expression" -> Unit
            else -> return emptyList()
        }

        val name = node.field("function")?.let { file.sourceText(it) }
        val arguments = node.field("arguments")?.namedChildren()?.filterNot { it.isExtra }.orEmpty()
        // An argument that is not a string literal gives null here, which the `route` case reports
        // as unresolved.
        val texts = arguments.map { file.stringValue(it) }
        // Children are followed only when the last argument is an array literal. An array held in
        // a variable is not read.
        val childArray = arguments.lastOrNull()?.takeIf { it.type == "array" }

        when (name) {
            // `prefix`, `layout` and the children arrays only change the URL path and the modules
            // above the route, so they are followed rather than reported as unsupported.
            "route" -> {
                val path = texts.getOrNull(0)
                // Module paths are relative to the app directory: with `appDir` `app`,
                // `routes/about.tsx` becomes `app/routes/about.tsx`.
                val module = modulePath(texts, appDir, 1)
                if (path == null || module == null) {
                    diagnostics.add(
                        ApiDiagnostic(
                            "UNRESOLVED_ROUTE",
                            "A route whose path or file is not written out; left out.",
                            file.evidenceOf(node),
                        )
                    )
                    return emptyList()
                }
                // The raw prefix, with `:id?` and `*` left as written, is what the children get,
                // so `optionalNote` can still find a trailing `?`. Only the route's own URL goes
                // through `joinPath`, which turns `:id?` into `:id` and `*` into `{splat}`.
                val prefix = CallSiteParser.joinPath(listOf(basePath, path))
                val children = childArray?.let {
                    readRouteNode(file, it, appDir, paths, prefix, parents + module, diagnostics)
                }.orEmpty()
                // A route with a child at the same path is a layout: it wraps, it serves nothing.
                val isLayout = children.any { it.url == joinPath(prefix, "") && it.parents.lastOrNull() == module }
                return listOf(
                    Route(module, joinPath(prefix, ""), parents, optionalNote(prefix), children, isLayout)
                )
            }
            "index" -> {
                // Unlike `route`, an index without a file is dropped without a diagnostic.
                val module = modulePath(texts, appDir, 0) ?: return emptyList()
                return listOf(Route(module, joinPath(basePath, ""), parents, optionalNote(basePath)))
            }
            "layout" -> {
                val module = modulePath(texts, appDir, 0) ?: return emptyList()
                val children = childArray
                    ?.let { readRouteNode(file, it, appDir, paths, basePath, parents + module, diagnostics) }
                    .orEmpty()
                return listOf(Route(module, joinPath(basePath, ""), parents, emptyList(), children, layout = true))
            }
            "prefix" -> {
                // A `prefix` with no child array contributes nothing. A missing prefix string
                // leaves the children at `basePath`.
                val children = childArray ?: return emptyList()
                val prefix = texts.getOrNull(0).orEmpty()
                return readRouteNode(
                    file, children, appDir, paths,
                    CallSiteParser.joinPath(listOf(basePath, prefix)), parents, diagnostics,
                )
            }
            "flatRoutes" -> {
                val options = arguments.firstOrNull()?.takeIf { it.type == "object" }
                val directory = options?.children()
                    ?.firstOrNull { it.type == "pair" && (it.field("key")?.let(file::stringValue) ?: it.field("key")?.let(file::sourceText)) == "rootDirectory" }
                    ?.field("value")?.let(file::stringValue) ?: "routes"
                // The routes found this way are rooted at `appDir`. The enclosing `basePath` and
                // `parents` are not applied to them.
                return readFlatRoutes(appDir, directory, paths)
            }
            else -> {
                diagnostics.add(
                    ApiDiagnostic(
                        "UNRESOLVED_ROUTE",
                        "Routes made by ${name ?: "a call"} are not read; left out.",
                        file.evidenceOf(node),
                    )
                )
                return emptyList()
            }
        }
    }

    /** Strips type assertions, `await`, `!` and parentheses around an expression. */
    private fun unwrap(node: SyntaxNode): SyntaxNode = when (node.type) {
        "as_expression", "satisfies_expression", "non_null_expression",
        "parenthesized_expression", "await_expression",
        -> node.firstNamedChild()?.let(::unwrap) ?: node
        else -> node
    }

    private fun modulePath(texts: List<String?>, appDir: String, index: Int): String? =
        texts.getOrNull(index)?.let { "$appDir/$it" }

    /** Joins two route paths and writes every segment the OpenAPI way. */
    private fun joinPath(base: String, path: String): String =
        CallSiteParser.convertPathParams(
            CallSiteParser.joinPath(listOf(base, path)).split('/').joinToString("/") { toOpenApiSegment(it) }
        )

    private fun optionalNote(path: String): List<String> =
        listOfNotNull(
            "A segment is optional: the route also answers without it"
                .takeIf { path.split('/').any { it.endsWith("?") } }
        )

    /** A splat is written as `{splat}`; an optional parameter is written with its `?` taken off. */
    private fun toOpenApiSegment(segment: String): String = when {
        // `*` becomes `{splat}` and `:id?` becomes `:id`. An optional static segment such as `en?`
        // keeps its `?`.
        segment == "*" -> "{splat}"
        segment.startsWith(":") && segment.endsWith("?") -> segment.removeSuffix("?")
        else -> segment
    }

    private fun DiscoveryContext.findExport(name: String): SyntaxNode? =
        tree.root.children()
            .filter { it.type == "export_statement" }
            .firstNotNullOfOrNull { statement ->
                val declaration = statement.field("declaration")
                when (declaration?.type) {
                    "function_declaration", "generator_function_declaration" ->
                        declaration.takeIf { it.field("name")?.let(::sourceText) == name }
                    "lexical_declaration", "variable_declaration" ->
                        declaration.children()
                            .firstOrNull {
                                it.type == "variable_declarator" && it.field("name")?.let(::sourceText) == name
                            }
                    else -> statement.children()
                        .filter { it.type == "export_clause" }
                        .flatMap { it.children() }
                        .firstOrNull {
                            // `export { handler as loader }` is matched by its alias.
                            it.type == "export_specifier" &&
                                (it.field("alias") ?: it.field("name"))?.let(::sourceText) == name
                        }
                }
            }

    private fun joinSlash(left: String, right: String): String =
        if (left.isEmpty()) right else "$left/$right"

    private companion object {
        /** The source extensions a route module can have, in the order they are looked up. */
        val SOURCE_EXTENSIONS = setOf("tsx", "ts", "jsx", "js", "mts", "mjs")
    }
}
