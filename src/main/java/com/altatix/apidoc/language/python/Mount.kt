/*
 * Records one include_router call: parent and child router keys, optional prefix, dependencies and
 * calling file.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.DiscoveryContext
import apidoc.scan.SyntaxNode

internal data class Mount(
    val parent: String,
    val child: String,
    val prefix: String?,
    val dependencies: SyntaxNode?,
    val source: DiscoveryContext,
)
