package apidoc.scan

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** One source file parsed with tree-sitter: its [language], [root] node and the text of any node. */
class SourceTree(val language: String, text: String) {
    private val bytes = text.toByteArray(Charsets.UTF_8)
    private val tree = parsers.get().getValue(language).parseString(null, text)

    /** One [SyntaxNode] per tree-sitter node, so nodes reached by different walks are the same object. */
    private val nodes = ConcurrentHashMap<List<Int>, SyntaxNode>()

    val root: SyntaxNode = nodeOf(tree.rootNode)

    internal fun nodeOf(node: TSNode): SyntaxNode =
        nodes.computeIfAbsent(listOf(node.startByte, node.endByte, node.symbol)) { SyntaxNode(node, this) }

    fun textOf(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    companion object {
        private val grammars: Map<String, () -> TSLanguage> = mapOf(
            "python" to ::TreeSitterPython,
            "javascript" to ::TreeSitterJavascript,
            "typescript" to ::TreeSitterTypescript,
            "tsx" to ::TreeSitterTsx,
            "java" to ::TreeSitterJava,
            "kotlin" to ::TreeSitterKotlin,
            "go" to ::TreeSitterGo,
        )

        /** Parsers are not thread-safe, so each thread keeps its own. */
        private val parsers = ThreadLocal.withInitial {
            grammars.mapValues { (_, grammar) -> TSParser().apply { setLanguage(grammar()) } }
        }
    }
}
