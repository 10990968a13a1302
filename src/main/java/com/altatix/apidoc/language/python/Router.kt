/*
 * Holds one FastAPI or APIRouter assignment; key joins the file path and the variable name to
 * identify it across files.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.DiscoveryContext
import apidoc.scan.SyntaxNode

internal data class Router(
    val source: DiscoveryContext,
    val name: String,
    val prefix: String?,
    val app: Boolean,
    val dependencies: SyntaxNode?,
    val line: Int,
) {
    val key: String get() = "${source.source.path}:$name"
}
