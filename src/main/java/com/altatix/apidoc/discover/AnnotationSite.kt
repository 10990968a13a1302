package com.altatix.apidoc.discover

import apidoc.scan.SyntaxNode

/** One annotation or decorator, [node] itself, named [name], with its arguments as [values]. */
internal data class AnnotationSite(
    val name: String,
    val node: SyntaxNode,
    val values: List<SyntaxNode>,
)
