package com.altatix.apidoc.discover

import apidoc.scan.SyntaxNode

/** One call expression; [receiver] may be null. */
internal data class CallSite(
    val node: SyntaxNode,
    val name: String,
    val receiver: String?,
    val arguments: List<SyntaxNode>,
)
