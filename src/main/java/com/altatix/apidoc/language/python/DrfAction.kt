/*
 * Holds one action as an immutable value, kept with its context and syntax node.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.DiscoveryContext
import apidoc.scan.SyntaxNode

/**
 * Equality and hashing as a data class cover every field, including source and function.
 */
data class DrfAction(
    val name: String,
    val detail: Boolean,
    val methods: List<String>,
    val urlPath: String,
    val urlName: String,
    val source: DiscoveryContext,
    val function: SyntaxNode,
)
