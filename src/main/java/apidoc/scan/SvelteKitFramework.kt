/*
 * Reads SvelteKit `+server` route files and turns each one into API endpoints whose URL comes from
 * the file's folder path. `accepts` picks the route files. `scan` first asks `ModuleExports` for
 * `svelte.config` directories, then runs `scanRoute` on each accepted file. `scanRoute` finds the
 * file's app root among those directories and maps the folders below `src/routes` to a URL
 * template. It then builds one endpoint per exported name, or reports a diagnostic.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiScan

// --- sveltekit: a +server.ts route file maps to a URL by its folder ---
internal class SvelteKitFramework : FrameworkScanner {
    override val framework = "sveltekit"

    override fun accepts(file: DiscoveryContext): Boolean {
        // The last segment without its extension must be exactly `+server`, so `+server.ts` passes
        // and `+server.d.ts` (giving `+server.d`) does not.
        val segments = file.source.path.split('/')
        return segments.last().substringBeforeLast('.') == "+server" &&
            "routes" in segments &&
            file.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions
    }

    override fun scan(project: ProjectTree): ApiScan {
        val configDirs = ModuleExports.directoriesOfPackage(project, "svelte.config")
        // Without any config directory no file can have an app root, so files are not read at all.
        if (configDirs.isEmpty()) return ApiScan(emptyList(), emptyList())

        return project.scanFiles(::accepts) { file -> scanRoute(file, configDirs) }
    }

    /** SvelteKit names each route by its folder: src/routes/users/[id]/+server.ts. */
    private fun scanRoute(file: DiscoveryContext, configDirs: List<String>): ApiScan {
        val path = file.source.path
        // A file under none of the config directories yields an empty scan.
        val appRoot = ModuleExports.longestMatchingDirectory(path, configDirs)
            ?: return ApiScan(emptyList(), emptyList())

        // For appRoot `web` and path `web/src/routes/users/[id]/+server.ts`, inner is `[src,
        // routes, users, [id], +server.ts]`.
        val inner = path.removePrefix(appRoot).removePrefix("/").split('/')
        // src/routes/<folder segments…>/+server.ts — groups like (admin) don't
        // change the URL and are dropped.
        if (inner.size < 3 || inner[0] != "src" || inner[1] != "routes") {
            return ApiScan(emptyList(), emptyList())
        }

        // Keeps only the folders between `routes` and the file name, here `[users, [id]]`; a file
        // directly in `src/routes` gives an empty list and the URL `/`.
        val segments = inner.subList(2, inner.size - 1)
            .filterNot { it.startsWith("(") && it.endsWith(")") }
        // One unconvertible folder ends the whole file's scan through the labelled return, giving
        // no endpoints and a single `UNRESOLVED_ROUTE` diagnostic.
        val pathParams = segments.map { segment -> toRouteParam(segment) ?: return@scanRoute ApiScan(
            emptyList(),
            listOf(ApiDiagnostic(
                code = "UNRESOLVED_ROUTE",
                message = "$path sits in a folder that mixes words and parameters; omitted.",
                source = file.evidenceOf(file.tree.root),
            )),
        ) }
        val urlTemplate = "/" + pathParams.joinToString("/")

        val endpoints = ModuleExports.exportedNames(file)
            .map { (name, function) ->
                CallSiteParser.buildEndpoint(
                    file,
                    function,
                    framework,
                    name,
                    urlTemplate,
                    buildList {
                        // Checks the folders after group folders are dropped, so any `[[...]]`
                        // folder adds this note to every endpoint of the file.
                        if (segments.any { it.startsWith("[[") }) {
                            add("A [[parameter]] may be left out: the route also answers without it")
                        }
                    },
                )
            }
        // An empty diagnostic list is returned whenever at least one endpoint was built.
        val diagnostics = if (endpoints.isEmpty()) listOf(ApiDiagnostic(
            code = "NO_HANDLER",
            message = "$path exports no HTTP method (GET, POST…).",
            source = file.evidenceOf(file.tree.root),
        )) else emptyList()
        return ApiScan(endpoints, diagnostics)
    }

    /** [id] → {id}. [[lang]] is optional. Unreadable folder names return null. */
    private fun toRouteParam(segment: String): String? {
        // A folder with no brackets is a literal URL segment and is kept as written.
        if ('[' !in segment && ']' !in segment) return segment
        // Brackets must wrap the whole segment, so `v[id]` returns null.
        if (!segment.startsWith("[") || !segment.endsWith("]")) return null
        // Strips every bracket, a leading `...` and any `=matcher` suffix: `[[lang=locale]]`
        // becomes `lang`, and `[...rest]` becomes `rest`.
        val name = segment.trim('[', ']').removePrefix("...").substringBefore('=')
        return if (name.isNotEmpty() && name.all { it.isLetterOrDigit() || it == '_' }) {
            "{$name}"
        } else {
            null
        }
    }
}
