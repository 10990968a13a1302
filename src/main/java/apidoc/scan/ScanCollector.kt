package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.CallSiteParser.buildEndpoint
import apidoc.scan.CallSiteParser.joinPath
import apidoc.scan.SyntaxNode as CallSite

/**
 * Gathers endpoints, sockets and diagnostics for one mount path; the constructor tags go on every
 * endpoint it builds.
 */
internal class ScanCollector(private val mountPath: String, private val tags: List<String>) {
    private val endpoints = mutableListOf<ApiEndpoint>()
    private val sockets = mutableListOf<ApiSocket>()
    private val diagnostics = mutableListOf<ApiDiagnostic>()

    fun addEndpoints(
        context: DiscoveryContext,
        site: CallSite,
        methods: List<String>,
        paths: List<String>,
        prefix: String,
        resolvePath: (String) -> PythonPath?,
        parent: Pair<DiscoveryContext, CallSite>?,
        extraTags: List<String> = emptyList(),
    ) {
        // No paths means nothing is emitted, so the diagnostic is the only trace of this call.
        if (paths.isEmpty()) reportUnresolvedRoute(context, site)
        // Duplicate raw paths are dropped, so each path gives one endpoint per method.
        paths.distinct().forEach { rawPath ->
            val pythonPath = resolvePath(joinPath(listOf(rawPath, prefix))) ?: run {
                reportUnsupportedPath(context, site, joinPath(listOf(rawPath, prefix)))
                return@forEach
            }
            // Uppercasing before distinct folds "get" and "GET" into one endpoint. An empty method
            // list adds nothing and reports nothing.
            methods.map(String::uppercase).distinct().forEach { method ->
                endpoints += buildEndpoint(
                    context,
                    site,
                    mountPath,
                    method,
                    pythonPath.path,
                    tags + extraTags,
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

    fun addSockets(
        context: DiscoveryContext,
        site: CallSite,
        paths: List<String>,
        prefix: String,
        resolvePath: (String) -> PythonPath?,
        parent: Pair<DiscoveryContext, CallSite>?,
    ) {
        if (paths.isEmpty()) reportUnresolvedRoute(context, site)
        paths.distinct().forEach { rawPath ->
            val pythonPath = resolvePath(joinPath(listOf(rawPath, prefix))) ?: run {
                reportUnsupportedPath(context, site, joinPath(listOf(rawPath, prefix)))
                return@forEach
            }
            // Unlike endpoints, parent evidence is attached whenever a parent exists, even if it
            // lies inside this call site.
            sockets += ApiSocket(pythonPath.path, context.evidenceOf(site), mountPath, parent?.let { (parentContext, parentSite) ->
                parentContext.evidenceOf(parentSite)
            })
        }
    }

    fun addDiagnostic(context: DiscoveryContext, site: CallSite, code: String, message: String) {
        diagnostics += ApiDiagnostic(code, message, context.evidenceOf(site))
    }

    /**
     * Copies, so later additions don't change a scan already returned.
     */
    fun toScan(): ApiScan = ApiScan(endpoints.toList(), diagnostics.toList(), sockets.toList())

    private fun reportUnresolvedRoute(context: DiscoveryContext, site: CallSite) {
        // The mount path opens the message, capitalised: "admin" gives "Admin route's…".
        addDiagnostic(context, site, "UNRESOLVED_ROUTE", "${mountPath.replaceFirstChar(Char::uppercase)} route's mount path could not be resolved; omitted.")
    }

    private fun reportUnsupportedPath(context: DiscoveryContext, site: CallSite, path: String) {
        addDiagnostic(context, site, "UNSUPPORTED_PATH", "${mountPath.replaceFirstChar(Char::uppercase)} path $path has a converter or pattern that needs review; omitted.")
    }
}
