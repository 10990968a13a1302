package apidoc.scan

// The explicit bindings of a module's import statements, and the modules of its `*` imports, whose names cannot be listed.
class ImportTable(
    // Bound name (Y for `from m import X as Y`) → qualified name (`m.X`); `import a.b` gives a → a;
    // `import a.b as c` gives c → a.b.
    private val aliases: Map<String, String>,
    // The qualified module names of `from m import *`, in source order; the first wins.
    private val wildcardModules: List<String>
) {
    // Whether the root package of any import (aliases and `*` sources included) is in [roots].
    fun matchesAnyRoot(roots: Set<String>): Boolean =
        (aliases.values + wildcardModules).any { it.substringBefore('.') in roots }

    // The qualified name that [name] stands for through the imports; null when it is not imported. The first
    // segment is looked up among the aliases; when it is unbound, only a bare name falls back to the first `*` module.
    fun resolveName(name: String): String? {
        val head = name.substringBefore('.')
        val tail = name.substringAfter('.', "")
        // An alias hit applies to dotted names too, but the wildcard fallback only applies to bare
        // names. E.g. {np → numpy} maps "np.array" to "numpy.array"; with wildcard "m", "foo" maps
        // to "m.foo" and "foo.bar" to null.
        val target = aliases[head] ?: wildcardModules.firstOrNull()?.let { "$it.$head" }.takeIf { tail.isEmpty() } ?: return null
        return if (tail.isEmpty()) target else "$target.$tail"
    }

    // Whether the qualified name of [name] has its root package in [roots] and its last segment in [simpleNames].
    fun matches(name: String, roots: Set<String>, simpleNames: Set<String>): Boolean {
        // A call or subscript expression is not resolved: false.
        if ('(' in name || '[' in name) return false
        val target = resolveName(name) ?: return false
        // E.g. "numpy.linalg.norm" checks root "numpy" and last segment "norm".
        return target.substringBefore('.') in roots && target.substringAfterLast('.') in simpleNames
    }

    companion object {
        private fun isImportNode(node: SyntaxNode) = node.type == "import_statement" || node.type == "import_from_statement"

        // The compound statements whose children are searched for imports.
        private val BLOCK_NODES = setOf(
            "if_statement", "try_statement", "block", "else_clause",
            "elif_clause", "except_clause", "finally_clause", "with_statement"
        )

        // Whether any import, collected through compound statement blocks, comes from a root package in [roots].
        fun importsFromAnyRoot(context: DiscoveryContext, roots: Set<String>): Boolean =
            collectImports(context, true).matchesAnyRoot(roots)

        // The import bindings; with [topLevelOnly], only the top level and blocks of the [BLOCK_NODES] types are searched.
        fun collectImports(context: DiscoveryContext, topLevelOnly: Boolean = false): ImportTable {
            val aliases = LinkedHashMap<String, String>()
            val wildcards = ArrayList<String>()
            // Without topLevelOnly, every descendant is scanned, including imports nested in any
            // other statement.
            val scope = if (topLevelOnly) walkImports(context.tree.root) else context.tree.root.descendants()
            for (imp in scope.filter(::isImportNode)) {
                if (imp.type == "import_statement") {
                    for (child in imp.childrenByField("name")) {
                        val dotted = (child.field("name") ?: child).let(context::sourceText)
                        val alias = child.field("alias")?.let(context::sourceText)
                        if (alias != null) aliases[alias] = dotted
                        else aliases[dotted.substringBefore('.')] = dotted.substringBefore('.')
                    }
                } else {
                    val modText = imp.field("module_name")?.let(context::sourceText) ?: continue
                    if (imp.childOfType("wildcard_import") != null) wildcards.add(modText)
                    for (child in imp.childrenByField("name")) {
                        val name = (child.field("name") ?: child).let(context::sourceText)
                        val bound = child.field("alias")?.let(context::sourceText) ?: name
                        // A later binding of the same name overwrites an earlier one.
                        aliases[bound] = "$modText.$name"
                    }
                }
            }
            return ImportTable(aliases, wildcards)
        }

        // The children in preorder, descending into nodes of the [BLOCK_NODES] types.
        private fun walkImports(node: SyntaxNode): Sequence<SyntaxNode> = sequence {
            for (child in node.children()) {
                // Yielding before descending keeps source order, so later imports win; nodes of
                // other types are yielded but not entered.
                yield(child)
                if (child.type in BLOCK_NODES) yieldAll(walkImports(child))
            }
        }
    }
}
