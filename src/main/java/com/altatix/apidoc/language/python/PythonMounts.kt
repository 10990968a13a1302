package com.altatix.apidoc.language.python

import apidoc.scan.CallSiteParser

/**
 * The mount graph of apps, routers and blueprints, keyed as `path:name`. [roots] are the top of
 * the graph with their own prefix; each [Edge] mounts a child under a parent.
 */
class PythonMounts(private val roots: Map<String, String>, private val edges: List<Edge>) {

    /** [child] mounted on [parent] under [prefix]; a null prefix is one that is not a literal. */
    data class Edge(val parent: String, val child: String, val prefix: String?)

    /** Whether [id] is a root or mounted on something by an edge. */
    operator fun contains(id: String): Boolean = id in roots || edges.any { it.child == id }

    /**
     * Every prefix under which [id] is reached from a root, one per path through the graph. A
     * path through an edge with an unknown prefix gives none, so the list may be empty.
     */
    fun mountPaths(id: String): List<String> = mountPaths(id, emptySet()).distinct()

    private fun mountPaths(id: String, visiting: Set<String>): List<String> {
        // A cycle in the graph ends the walk on that path.
        if (id in visiting) return emptyList()
        return listOfNotNull(roots[id]) + edges.filter { it.child == id }.flatMap { edge ->
            val prefix = edge.prefix ?: return@flatMap emptyList()
            mountPaths(edge.parent, visiting + id).map { join(it, prefix) }
        }
    }

    private fun join(parent: String, prefix: String): String = when {
        prefix.isEmpty() -> parent
        parent.isEmpty() -> CallSiteParser.joinPath(listOf(prefix))
        else -> CallSiteParser.joinPath(listOf(parent, prefix))
    }
}
