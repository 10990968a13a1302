package com.altatix.apidoc.language.typescript

import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.HttpMethods
import apidoc.scan.ImportResolver
import apidoc.scan.SyntaxNode
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan

/**
 * A router graph whose endpoints are tagged with the given framework. An endpoint's path is
 * `<mount prefix> + <mounted sub-router segment> + <its own route path>`. Paths, routes,
 * mounts, imports and exports are all collected across files before [scan] runs, so
 * [scan] resolves the whole application at once, in any order of collection.
 */
internal class RouterGraph(private val framework: String) {
    /**
     * A later registration for the same file and name replaces the earlier path.
     */
    private val paths = linkedMapOf<Key, String>()
    private val routes = mutableListOf<Route>()
    private val mounts = mutableListOf<Pair<Key, Mount>>()
    private val exports = linkedMapOf<Pair<String, String>, String>()
    private val imports = linkedMapOf<Key, Pair<String, List<String>>>()

    fun scope(context: DiscoveryContext): Scope = Scope(context)

    fun scan(extraNotes: (Route) -> List<String> = ::noExtraNotes): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val resolvedMounts =
            mounts.mapNotNull { (_, mount) -> resolveKey(mount.key.file, mount.target)?.let { it to mount } }
        // Keyed by the mounted target, so a router maps to every mount that attaches it and gets
        // one prefix per mount.
        val mountsByKey = resolvedMounts.groupBy({ it.first }, { it.second })

        for (route in routes) {
            // A route counts only if its router was registered through addPath or setBasePath, and
            // others are skipped with no diagnostic.
            if (route.key !in paths) continue
            val own = route.path
            if (own == null) {
                diagnostics += ApiDiagnostic(
                    code = "UNRESOLVED_ROUTE",
                    message = "A $framework route whose path is not written out; left out.",
                    source = route.context.evidenceOf(route.node),
                )
                continue
            }
            for (prefix in expandPaths(mountsByKey, route.key, emptySet())) {
                val full = joinRoute(prefix, own)
                // Checked after joining, so a wildcard anywhere in the chain is reported once per
                // prefix.
                if (!HttpMethods.isPlainPath(full)) {
                    diagnostics += ApiDiagnostic(
                        code = "UNSUPPORTED_PATH",
                        message = "Optional or wildcard $framework route needs review: $full",
                        source = route.context.evidenceOf(route.node),
                    )
                    continue
                }
                // A route with no methods stands in as GET and carries a note.
                val methods = route.methods.ifEmpty { listOf("GET") }
                val notes = listOfNotNull(
                    "The route answers every method".takeIf { route.methods.isEmpty() },
                )
                // Methods outside HttpMethods.methodNames are dropped, compared
                // case-insensitively.
                for (method in methods.filter { it.lowercase() in HttpMethods.methodNames }) {
                    endpoints += CallSiteParser.buildEndpoint(
                        context = route.context,
                        node = route.node,
                        name = framework,
                        httpMethod = method,
                        path = full,
                        notes = notes + extraNotes(route),
                    ).copy(handler = route.handlerName)
                }
            }
        }
        return ApiScan(endpoints = endpoints, diagnostics = diagnostics)
    }

    // An app imported from another file carries that file's name, so the mount has to
    // follow the import to reach the registry key.
    private fun resolveKey(file: String, name: String): Key? {
        val key = Key(file, name)
        if (key in paths) return key

        // Otherwise take one step through the name's import to the matching export.
        val (importedName, targets) = imports[Key(file, name)] ?: return null
        // The first export, in insertion order, wins: its exported name must equal the imported
        // name and its file must match one of the import's targets under ImportResolver.matches.
        val (origin, source) =
            exports.entries.firstOrNull { (binding, _) ->
                binding.second == importedName && targets.any { ImportResolver.matches(it, binding.first) }
            } ?: return null
        return Key(origin.first, source).takeIf { it in paths }
    }

    /** Every reachable mount prefix; cycle- and depth-guarded, so it always terminates. */
    private fun expandPaths(
        mountsByKey: Map<Key, List<Mount>>,
        key: Key,
        seen: Set<Key>,
    ): List<String> {
        // A mount cycle yields no prefix, so routes under it produce no endpoints, and chains
        // deeper than about 32 mounts are cut off the same way.
        if (key in seen || seen.size > 32) return emptyList()
        val own = paths[key].orEmpty()
        val incoming = mountsByKey[key] ?: return listOf(own)
        return incoming.flatMap { mount ->
            expandPaths(mountsByKey, mount.key, seen + key).map { prefix -> "$prefix/${mount.segment}/$own" }
        }
    }

    private fun noExtraNotes(route: Route): List<String> = emptyList()

    data class Key(val file: String, val name: String)

    class Mount(
        val key: Key,
        val segment: String,
        val target: String,
    )

    class Route(
        val key: Key,
        val methods: List<String>,
        val path: String?,
        val node: SyntaxNode,
        val context: DiscoveryContext,
        // The name of the route's handler, copied onto each endpoint built from it.
        val handlerName: String?,
    )

    /** Records one file's paths, routes, mounts, imports and exports in the graph. */
    inner class Scope(private val context: DiscoveryContext) {
        val filePath: String get() = context.source.path

        fun addPath(name: String, path: String) {
            paths[Key(filePath, name)] = path
        }

        fun isRouter(name: String): Boolean = Key(filePath, name) in paths

        fun setBasePath(name: String, path: String) {
            paths[Key(filePath, name)] = path
        }

        fun addRoute(name: String, methods: List<String>, path: String?, node: SyntaxNode, handlerName: String? = null) {
            routes += Route(Key(filePath, name), methods, path, node, context, handlerName)
        }

        fun mount(name: String, segment: String, target: String) {
            val key = Key(filePath, name)
            mounts += key to Mount(key, segment, target)
        }

        fun export(name: String, source: String) {
            exports[filePath to name] = source
        }

        fun bind(name: String, source: String, targets: List<String>) {
            imports[Key(filePath, name)] = source to targets
        }
    }

    companion object {
        /** Joins two path fragments, dropping empty segments and `:name{pattern}` patterns. */
        internal fun joinRoute(base: String, suffix: String): String =
            CallSiteParser.convertPathParams(
                CallSiteParser.joinPath(
                    (base.split('/') + suffix.split('/'))
                        .filter { it.isNotEmpty() }
                        // A `:name{pattern}` parameter keeps only its name.
                        .map { if (it.startsWith(":") && "{" in it) it.substringBefore('{') else it },
                ),
            )
    }
}
