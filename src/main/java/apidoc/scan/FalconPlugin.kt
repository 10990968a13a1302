/*
 * Scans Python files that import falcon, finds `add_route` calls whose receiver resolves to an
 * `App` or `API` instance created in a scanned file, and records each route's responders in a
 * `ScanCollector` as endpoints or sockets. `scan` first builds the full set of declared app keys
 * across all accepted files, and only then walks the call sites. This order matters because an app
 * created in one file can be routed in another file through an import. Routes with a non-literal
 * path or an unresolved resource class become diagnostics instead.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.python.PythonPath

/**
 * Lifts a Falcon service: collects the resource classes registered with `add_route` and their
 * responders (`on_get`, …).
 */
class FalconPlugin : FrameworkScanner {
    override val framework = "falcon"

    override fun accepts(context: DiscoveryContext): Boolean =
        context.source.path.endsWith(".py") && ImportTable.importsFromAnyRoot(context, frameworkModules)

    override fun scan(project: ProjectTree): ApiScan {
        val collector = ScanCollector(framework, unsupported)
        val entries = project.files.filter { accepts(it) }
        // Every `App`/`API` instance created in a scanned file, keyed as `path:name`.
        val declaredApps = entries.flatMap { entry ->
            val imports = ImportTable.collectImports(entry)
            PythonAstScanner.findCallAssignments(entry, imports, frameworkModules, setOf("App", "API"))
                .keys.map { "${entry.source.path}:$it" }
        }.toSet()

        entries.forEach { entry ->
            entry.tree.root.descendants().filter { it.type == "call" }
                .mapNotNull { CallSiteParser.callSite(entry, it) }
                .filter { it.name == "add_route" }
                .forEach { site ->
                    val routerKey = site.receiver
                        ?.let { ImportResolver.resolveImportedName(project, entry, it) }
                        ?.let { "${it.first.source.path}:${it.second}" }
                    // A receiver that cannot be resolved gives a null key, which is never in the
                    // set, so such calls are skipped silently without a diagnostic.
                    if (routerKey !in declaredApps) return@forEach
                    val literalRoute = PythonAstScanner.resolveStringLiteral(entry, PythonAstScanner.findArgument(entry, site, 0, "uri_template"))
                    val resourceNode = PythonAstScanner.findArgument(entry, site, 1, "resource")
                    val resource = resourceNode?.let { PythonAstScanner.resolveClassDefinition(project, entry, it) }
                    val suffixNode = CallSiteParser.keywordArgument(entry, site, "suffix")
                    // A non-literal suffix cannot be honoured — skip rather than guess the methods.
                    val suffix = suffixNode?.let { PythonAstScanner.resolveStringLiteral(entry, it)?.let { value -> "_$value" } ?: return@forEach } ?: ""
                    if (literalRoute == null || resource == null) {
                        collector.addDiagnostic(entry, site.node, "UNRESOLVED_ROUTE",
                            "Falcon route path is not a literal, or its resource class is not declared in this folder; omitted.")
                        return@forEach
                    }
                    val (resourceFile, resourceClass) = resource

                    // A websocket responder is registered as a socket.
                    if (PythonAstScanner.findRoutes(resourceFile, resourceClass, "on_", suffix, setOf("websocket")).isNotEmpty()) {
                        collector.addSockets(entry, site.node, listOf(""), literalRoute, ::toPythonPath, resource)
                    }
                    // This lookup passes no method filter, unlike the websocket lookup above. The
                    // first element of each pair becomes the endpoint's method list.
                    val responders = PythonAstScanner.findRoutes(resourceFile, resourceClass, "on_", suffix)
                    if (responders.isNotEmpty()) {
                        collector.addEndpoints(entry, site.node, responders.map { it.first }, listOf(""),
                            literalRoute, ::toPythonPath, resource)
                    } else if (PythonAstScanner.findRoutes(resourceFile, resourceClass, "on_", suffix, setOf("websocket")).isEmpty()) {
                        // No responder at all.
                        collector.addDiagnostic(entry, site.node, "UNRESOLVED_METHOD",
                            "Falcon resource declares no responder (on_get, on_post…) of its own; omitted.")
                    }
                }
        }
        return collector.toScan()
    }

    private fun toPythonPath(path: String): PythonPath? = PythonPathFactory.parse(path)

    private companion object {
        val frameworkModules = setOf("falcon")

        // Passed to every `ScanCollector` this plugin creates, to list what the scan does not
        // cover.
        val unsupported = listOf(
            "Hooks, middleware and response schemas are not resolved",
        )
    }
}
