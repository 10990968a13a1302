/*
 * Finds HTTP endpoints, pages and server actions in a Next.js project: App Router `route` files
 * under an `app` directory and Pages Router files under `pages/api`. `scan` first collects the
 * directories holding a `next.config` and uses them as anchors. Each route file's path is resolved
 * into a router kind and route segments. Endpoints come from exported names for the App Router, or
 * from the default export and its `req.method` branches for the Pages Router. Files outside every
 * anchor count only when they import `next`.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan

/**
 * Scans Next.js App Router route handlers and Pages Router API routes.
 */
class NextJsScanner : FrameworkScanner {
    override val framework = "nextjs"

    /**
     * Route files always qualify; other files need a TypeScript-language extension and must be
     * either a page path or contain server actions.
     */
    override fun accepts(context: DiscoveryContext): Boolean =
        isRouteFile(context) ||
            (
                context.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions &&
                (NextPageScanner.isPagePath(context.source.path) || ServerActionScanner.hasServerActions(context))
            )

    override fun scan(tree: ProjectTree): ApiScan {
        val apps = ModuleExports.directoriesOfPackage(tree, "next.config")
        val routes = tree.scanFiles(::isRouteFile) { scanFile(it, apps) }
        val pageFiles = tree.files.filter { accepts(it) }
        // A segment maps to its longest enclosing app directory; only when no `next.config` exists
        // at all does it fall back to an empty string instead of null, so actions are not dropped.
        val actions = ServerActionScanner.collectActions(tree, pageFiles, framework) { segment ->
            ModuleExports.longestMatchingDirectory(segment, apps)
                ?: (if (apps.isEmpty()) "" else null)
        }
        // Pages outside every app directory are dropped by `mapNotNull`, even when `apps` is
        // empty.
        val pages = tree.files
            .filter { NextPageScanner.isPagePath(it.source.path) }
            .mapNotNull { file ->
                ModuleExports.longestMatchingDirectory(file.source.path, apps)
                    ?.let { NextPageScanner.buildPage(file, it, tree.files.map { f -> f.source.path }.toSet()) }
            }
            .map { page ->
                val used = actions.filter { action -> action.uses.any { it.source.file == page.module.file } }
                page.copy(actionIds = used.map { it.id })
            }
        // Endpoints and diagnostics come from the route files, and pages and actions are attached
        // to that result.
        return routes.copy(pages = pages, actions = actions)
    }

    private fun isRouteFile(context: DiscoveryContext): Boolean {
        val segments = context.source.path.split('/')
        // For example, `web/app/users/route.ts` matches: the base name is `route` and `app`
        // appears in an earlier segment.
        val appRoute = segments.last().substringBeforeLast('.') == "route" && "app" in segments.dropLast(1)
        val pagesApi = segments.windowed(2).any { it[0] == "pages" && it[1] == "api" }
        // This check is looser than `resolveRoute`, so a file accepted here can still resolve to
        // null and yield an empty scan.
        return (appRoute || pagesApi) && context.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions
    }

    private fun scanFile(context: DiscoveryContext, apps: List<String>): ApiScan {
        val path = context.source.path
        val route = resolveRoute(context, apps) ?: return ApiScan(endpoints = emptyList(), diagnostics = emptyList())
        val (router, segments) = route
        val endpoints = if (router == "app") appEndpoints(context, segments) else pagesEndpoints(context, segments)
        // Only App Router files get `NO_HANDLER`; a Pages file without a default export yields no
        // endpoints and no diagnostic.
        val diagnostics = if (endpoints.isEmpty() && router == "app") {
            listOf(
                ApiDiagnostic(
                    "NO_HANDLER",
                    "$path exports no HTTP method (GET, POST…).",
                    context.evidenceOf(context.tree.root),
                ),
            )
        } else {
            emptyList()
        }
        return ApiScan(endpoints = endpoints, diagnostics = diagnostics)
    }

    /** Resolves a file to `(router, route segments)`, or null when it is not an API route. */
    private fun resolveRoute(context: DiscoveryContext, apps: List<String>): Pair<String, List<String>>? {
        val path = context.source.path
        val anchor = ModuleExports.longestMatchingDirectory(path, apps)
        val subPath = if (anchor != null) {
            path.removePrefix(anchor).removePrefix("/")
        } else if (importsNext(context)) {
            path
        } else {
            return null
        }
        val segments = subPath.split('/')
        // With an anchor, `app` or `pages` must sit directly under the app directory or its `src`;
        // without one, the first such segment anywhere in the path is used.
        val srcOffset = if (anchor != null) (if (segments.firstOrNull() == "src") 1 else 0) else null
        val appIndex = if (srcOffset != null) {
            srcOffset.takeIf { segments.getOrNull(it) == "app" }
        } else {
            segments.indexOf("app").takeIf { it >= 0 }
        }
        if (appIndex != null && segments.last().substringBeforeLast('.') == "route") {
            // For example, `web/src/app/api/users/route.ts` with anchor `web` gives segments
            // `[src, app, api, users, route.ts]`, then appIndex 1 and route `[api, users]`.
            return "app" to segments.subList(appIndex + 1, segments.size - 1)
        }
        // App Router resolution is tried first, so a path that qualifies for both is treated as
        // `app`.
        val pagesIndex = if (srcOffset != null) {
            srcOffset.takeIf { segments.getOrNull(it) == "pages" }
        } else {
            segments.indexOf("pages").takeIf { it >= 0 }
        }
        if (pagesIndex != null && segments.getOrNull(pagesIndex + 1) == "api") {
            val api = segments.subList(pagesIndex + 1, segments.size)
            // For example, `pages/api/users/[id].ts` gives `[api, users, [id]]`; unlike the App
            // Router, the `api` segment stays in the route.
            val route = api.dropLast(1) + api.last().substringBeforeLast('.')
            return "pages" to route
        }
        return null
    }

    private fun appEndpoints(context: DiscoveryContext, segments: List<String>): List<ApiEndpoint> {
        val path = PathRules.appRoute(segments) ?: return emptyList()
        val notes = listOfNotNull(
            "The last segment is an optional catch-all: the route also answers without it".takeIf {
                PathRules.isOptionalCatchAll(segments)
            },
        )
        // Each exported name yields one endpoint.
        return ModuleExports.exportedNames(context).map { (name, statement) ->
            CallSiteParser.buildEndpoint(context, statement, framework, name, path, notes)
        }
    }

    private fun pagesEndpoints(context: DiscoveryContext, segments: List<String>): List<ApiEndpoint> {
        val path = PathRules.pagesRoute(segments) ?: return emptyList()
        val statement = ModuleExports.defaultExportStatement(context) ?: return emptyList()
        val methods = httpMethods(context)
        val notes = listOfNotNull(
            "The last segment is an optional catch-all: the route also answers without it".takeIf {
                PathRules.isOptionalCatchAll(segments)
            },
        )
        // When no method branch is found, a single GET endpoint is reported, carrying an extra
        // note that the handler does not branch.
        if (methods.isEmpty()) {
            return listOf(
                CallSiteParser.buildEndpoint(
                    context, statement, framework, "GET", path,
                    notes + "The handler answers every method; it does not branch on req.method",
                ),
            )
        }
        // Every method shares the default export statement as its evidence.
        return methods.map { method ->
            CallSiteParser.buildEndpoint(context, statement, framework, method, path, notes)
        }
    }

    /** HTTP methods a Pages Router handler branches on: `req.method === "X"` and `case "X":`. */
    private fun httpMethods(context: DiscoveryContext): List<String> {
        val fromEquality = context.tree.root.descendants()
            .filter { it.isMethodComparison(context) }
            .mapNotNull { it.findRequestMethod(context) }
        val fromSwitch = context.tree.root.descendants()
            .filter { it.isMethodSwitch(context) }
            .flatMap { it.switchCases() }
            .mapNotNull { statement -> statement.caseValue(context) }
        // Method names are uppercased, kept only when known to `HttpMethods`, and deduplicated in
        // first-seen order, with equality matches ahead of switch cases. For example, `req.method
        // === "post"` plus `case "POST":` gives `["POST"]`.
        return (fromEquality + fromSwitch)
            .map(String::uppercase)
            .filter { it.lowercase() in HttpMethods.methodNames }
            .distinct()
            .toList()
    }

    /** `req.method === "X"` / `"X" === req.method`: a string compared against a `.method` property. */
    private fun SyntaxNode.isMethodComparison(context: DiscoveryContext): Boolean {
        // Only direct children are checked, so the `.method` member must be an operand itself.
        if (type != "binary_expression") return false
        return children().any { child ->
            child.type == "member_expression" &&
                child.field("property")?.let(context::sourceText) == "method"
        }
    }

    /**
     * Takes the first child with a string value, so `"GET" === req.method` also yields `"GET"`.
     */
    private fun SyntaxNode.findRequestMethod(context: DiscoveryContext): String? =
        children().firstNotNullOfOrNull(context::stringValue)

    private fun SyntaxNode.isMethodSwitch(context: DiscoveryContext): Boolean {
        if (type != "switch_statement") return false
        // Searching descendants of the switch value also matches `switch
        // (req.method.toUpperCase())`.
        val value = field("value") ?: return false
        return value.descendants().any { child ->
            child.type == "member_expression" &&
                child.field("property")?.let(context::sourceText) == "method"
        }
    }

    private val SyntaxNode.isSwitchCase: Boolean
        get() = type == "switch_case"

    /**
     * Case clauses are collected at any depth below the switch.
     */
    private fun SyntaxNode.switchCases(): Sequence<SyntaxNode> =
        descendants().filter { it.isSwitchCase }

    /**
     * A case whose value is not a string literal, such as a named constant, yields null and is
     * skipped.
     */
    private fun SyntaxNode.caseValue(context: DiscoveryContext): String? =
        field("value")?.let(context::stringValue)

    /** True when the file imports `next` or a `next/` subpath. */
    private fun importsNext(context: DiscoveryContext): Boolean =
        context.tree.root.children()
            .filter { it.type == "import_statement" }
            .any {
                // Only top-level import statements are inspected.
                val source = it.field("source") ?: return@any false
                val value = context.stringValue(source) ?: return@any false
                // `next/server` matches, but `next-auth` does not.
                value == "next" || value.startsWith("next/")
            }
}
