package apidoc.scan

import org.treesitter.TSNode

/** One node of a parsed [SourceTree]: its type, position, neighbours and children. */
class SyntaxNode internal constructor(private val node: TSNode, val tree: SourceTree) {
    val type: String get() = node.type
    val isNamed: Boolean get() = node.isNamed
    val isExtra: Boolean get() = node.isExtra
    val startByte: Int get() = node.startByte
    val endByte: Int get() = node.endByte

    /** 1-based line of the node's first character. */
    val startLine: Int get() = node.startPoint.row + 1

    /** 1-based line of the node's last character. */
    val endLine: Int get() = node.endPoint.row + 1

    val parent: SyntaxNode? get() = wrap(node.parent)

    fun children(): List<SyntaxNode> = (0 until node.childCount).mapNotNull { wrap(node.getChild(it)) }

    fun namedChildren(): List<SyntaxNode> = (0 until node.namedChildCount).mapNotNull { wrap(node.getNamedChild(it)) }

    fun firstNamedChild(): SyntaxNode? = if (node.namedChildCount == 0) null else wrap(node.getNamedChild(0))

    /** Every node below this one, depth first in source order; the node itself is not included. */
    fun descendants(): Sequence<SyntaxNode> = children().asSequence().flatMap { sequenceOf(it) + it.descendants() }

    /** Whether this is a comment, which every grammar here names `...comment`. */
    fun isComment(): Boolean = type.endsWith("comment")

    /** The nodes above this one, innermost first; the node itself is not included. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** The child in grammar field [name], or null. */
    fun field(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))

    /** Every child in grammar field [name], in order. */
    fun childrenByField(name: String): List<SyntaxNode> =
        (0 until node.childCount).filter { node.getFieldNameForChild(it) == name }.mapNotNull { wrap(node.getChild(it)) }

    /** The first direct child whose type is one of [types]. */
    fun childOfType(vararg types: String): SyntaxNode? = children().firstOrNull { it.type in types }

    private fun wrap(child: TSNode?): SyntaxNode? = if (child == null || child.isNull) null else tree.nodeOf(child)

    override fun toString(): String = "$type@${startLine}"
}
