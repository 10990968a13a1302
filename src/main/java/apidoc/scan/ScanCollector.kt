/*
 * Collects the routes and sockets found for one framework, along with diagnostics for any that
 * could not be used. Callers pass call sites to addEndpoints or addSockets. Each mount prefix is
 * joined to the route path and run through the caller's resolvePath function, which either records
 * a result or a diagnostic. The three lists build up across calls, and toScan copies them into an
 * ApiScan.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.CallSiteParser.buildEndpoint
import apidoc.scan.CallSiteParser.joinPath

/**
 * Gathers endpoints, sockets and diagnostics for one framework; the constructor notes go on every
 * endpoint it builds.
 */
internal class ScanCollector(private val framework: String, private val notes: List<String>) {
    /**
     * Each list keeps insertion order, so toScan reports entries in the order the add methods ran.
     */
    private val endpoints = mutableListOf<ApiEndpoint>()
    private val sockets = mutableListOf<ApiSocket>()
    private val diagnostics = mutableListOf<ApiDiagnostic>()

    /**
     * Each resolved prefix gives one endpoint per distinct uppercased method. For example,
     * prefixes ["/a", "/a", "/b"] with methods ["get", "GET", "post"] give four endpoints. Each
     * endpoint carries the constructor notes followed by extraNotes.
     */
    fun addEndpoints(
        context: DiscoveryContext,
        site: SyntaxNode,
        methods: List<String>,
        mountPrefixes: List<String>,
        routePath: String,
        resolvePath: (String) -> PythonPath?,
        parent: Pair<DiscoveryContext, SyntaxNode>?,
        extraNotes: List<String> = emptyList(),
    ) {
        // No mount prefix means nothing is emitted, so the diagnostic is the only trace of this call.
        if (mountPrefixes.isEmpty()) reportUnresolvedRoute(context, site)
        // Duplicate mount prefixes are dropped, so each prefix gives one endpoint per method.
        mountPrefixes.distinct().forEach { mountPrefix ->
            val pythonPath = resolvePath(joinPath(listOf(mountPrefix, routePath))) ?: run {
                // Only this prefix is skipped; the remaining prefixes are still processed.
                reportUnsupportedPath(context, site, joinPath(listOf(mountPrefix, routePath)))
                return@forEach
            }
            // Uppercasing before distinct merges "get" and "GET" into a single endpoint.
            methods.map(String::uppercase).distinct().forEach { method ->
                endpoints += buildEndpoint(
                    context,
                    site,
                    framework,
                    method,
                    pythonPath.path,
                    notes + extraNotes,
                ).copy(
                    parameters = pythonPath.parameters,
                    // The parent call's source is appended unless the parent lies within this call site in the same context.
                    sourceSnippet = context.sourceText(site) + if (parent != null && !(parent.second.startLine >= site.startLine && parent.second.endLine <= site.endLine && parent.first === context)) {
                        "\n${parent.first.source.path}:\n${parent.first.sourceText(parent.second)}"
                    } else "",
                )
            }
        }
    }

    /**
     * Prefixes are handled as in addEndpoints, but each resolved prefix gives one socket, with no
     * methods involved. The parent's evidence is attached whenever a parent is given, without the
     * containment check used for endpoint snippets.
     */
    fun addSockets(
        context: DiscoveryContext,
        site: SyntaxNode,
        mountPrefixes: List<String>,
        routePath: String,
        resolvePath: (String) -> PythonPath?,
        parent: Pair<DiscoveryContext, SyntaxNode>?,
    ) {
        if (mountPrefixes.isEmpty()) reportUnresolvedRoute(context, site)
        mountPrefixes.distinct().forEach { mountPrefix ->
            val pythonPath = resolvePath(joinPath(listOf(mountPrefix, routePath))) ?: run {
                reportUnsupportedPath(context, site, joinPath(listOf(mountPrefix, routePath)))
                return@forEach
            }
            sockets += ApiSocket(pythonPath.path, context.evidenceOf(site), framework, parent?.let { (parentContext, parentSite) ->
                parentContext.evidenceOf(parentSite)
            })
        }
    }

    fun addDiagnostic(context: DiscoveryContext, site: SyntaxNode, code: String, message: String) {
        diagnostics += ApiDiagnostic(code, message, context.evidenceOf(site))
    }

    /**
     * toList copies each list, so a scan already returned is not changed by later additions.
     */
    fun toScan(): ApiScan = ApiScan(endpoints.toList(), diagnostics.toList(), sockets.toList())

    private fun reportUnresolvedRoute(context: DiscoveryContext, site: SyntaxNode) {
        // The framework name opens the message, capitalised: "flask" gives "Flask route's…".
        addDiagnostic(context, site, "UNRESOLVED_ROUTE", "${framework.replaceFirstChar(Char::uppercase)} route's mount path could not be resolved; omitted.")
    }

    /**
     * The message names the joined path that resolvePath rejected.
     */
    private fun reportUnsupportedPath(context: DiscoveryContext, site: SyntaxNode, path: String) {
        addDiagnostic(context, site, "UNSUPPORTED_PATH", "${framework.replaceFirstChar(Char::uppercase)} path $path has a converter or pattern that needs review; omitted.")
    }
}
