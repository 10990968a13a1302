package apidoc.scan

// 模块中 import 语句的显式绑定，以及无法列举的 `*` 来源模块。
class ImportTable(
    // 绑定名（`from m import X as Y` 为 Y）→ 限定名（`m.X`）；`import a.b` 为 a → a；
    // `import a.b as c` 为 c → a.b。
    private val aliases: Map<String, String>,
    // `from m import *` 的模块限定名，按出现顺序，最先者优先
    private val wildcardModules: List<String>
) {
    // 是否有导入（含别名及 `*` 来源）的根包落在 [roots] 中。
    fun matchesAnyRoot(roots: Set<String>): Boolean =
        (aliases.values + wildcardModules).any { it.substringBefore('.') in roots }

    // 按导入把名称解析成限定名；不是导入名时返回 null。首段经别名表查；未绑定时，仅对裸名退化为
    // 首个 `*` 模块下的同名。
    fun resolveName(name: String): String? {
        val head = name.substringBefore('.')
        val tail = name.substringAfter('.', "")
        // An alias hit applies to dotted names too, but the wildcard fallback only applies to bare
        // names. E.g. {np → numpy} maps "np.array" to "numpy.array"; with wildcard "m", "foo" maps
        // to "m.foo" and "foo.bar" to null.
        val target = aliases[head] ?: wildcardModules.firstOrNull()?.let { "$it.$head" }.takeIf { tail.isEmpty() } ?: return null
        return if (tail.isEmpty()) target else "$target.$tail"
    }

    // [name] 解析后的限定名根包在 [roots] 中、且末段在 [packages] 中。
    fun matches(name: String, roots: Set<String>, packages: Set<String>): Boolean {
        // 调用或下标表达式不作解析，直接返回 false。
        if ('(' in name || '[' in name) return false
        val target = resolveName(name) ?: return false
        // E.g. "numpy.linalg.norm" checks root "numpy" and last segment "norm".
        return target.substringBefore('.') in roots && target.substringAfterLast('.') in packages
    }

    companion object collector {
        private fun isImportNode(n: SyntaxNode) = n.type == "import_statement" || n.type == "import_from_statement"

        // 查找 import 时会深入其子节点的复合语句类型。
        private val BLOCK_NODES = setOf(
            "if_statement", "try_statement", "block", "else_clause",
            "elif_clause", "except_clause", "finally_clause", "with_statement"
        )

        // 经复合语句块收集 import 后，判断其中是否有导入自 [roots] 中的根包。
        fun importsFromAnyRoot(context: DiscoveryContext, roots: Set<String>): Boolean =
            collectImports(context, true).matchesAnyRoot(roots)

        // 收集 import 绑定；[collectAll] 为 true 时只沿顶层及 [BLOCK_NODES] 类型的块递归查找。
        fun collectImports(context: DiscoveryContext, collectAll: Boolean = false): ImportTable {
            val aliases = LinkedHashMap<String, String>()
            val wildcards = ArrayList<String>()
            // Without collectAll, every descendant is scanned, including imports nested in any
            // other statement.
            val scope = if (collectAll) walkImports(context.tree.root) else context.tree.root.descendants()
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

        // 按先序产出子节点，并深入 [BLOCK_NODES] 类型的节点。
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
