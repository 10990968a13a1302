package com.altatix.apidoc.discover

import apidoc.scan.SyntaxNode

/** One annotation named [name] on [node]. */
internal data class AnnotationSite(
    val name: String,
    val node: SyntaxNode,
    val values: List<SyntaxNode>,
)
