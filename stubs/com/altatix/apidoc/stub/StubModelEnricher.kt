/*
 * A stand-in for the outside description model, which cannot be reached here. It writes each
 * endpoint's description from the endpoint's own method, path and handler text, with no canned
 * answers; the real model is a service that ModelEnricher fronts.
 */
package com.altatix.apidoc.stub

import apidoc.scan.HttpMethods
import apidoc.scan.ModelEnricher
import com.altatix.apidoc.ApiEndpoint

class StubModelEnricher : ModelEnricher {
    override suspend fun describe(endpoints: List<ApiEndpoint>): Map<String, String> =
        endpoints.associate { it.id to describe(it) }

    /** "GET /users/{id}: handled by get_user; takes id; returns jsonify(user)." from what the endpoint's code says. */
    private fun describe(endpoint: ApiEndpoint): String {
        // The handler text, or its name beside the declaration's source where the scan kept those.
        val handler = listOfNotNull(endpoint.handler, endpoint.sourceSnippet).joinToString("\n")
        val parts = arrayListOf("${endpoint.method.uppercase()} ${endpoint.path}")
        functionName.find(handler)?.let { match -> parts.add("handled by ${match.groupValues.drop(1).first { it.isNotEmpty() }}") }
        val parameters = HttpMethods.pathParamRegex.findAll(endpoint.path).map { it.groupValues[1] }.toList()
        if (parameters.isNotEmpty()) parts.add("takes ${parameters.joinToString()}")
        val returned = returns.findAll(handler).mapNotNull { m -> m.groupValues.drop(1).firstOrNull { it.isNotBlank() }?.trim()?.trimEnd(';')?.take(60) }.distinct().take(2).toList()
        if (returned.isNotEmpty()) parts.add("returns ${returned.joinToString(" or ")}")
        // Nothing recognised: the handler's first line tells what it does.
        val firstLine = handler.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        if (parts.size == 1 && firstLine != null) parts.add("its code starts with `${firstLine.take(80)}`")
        return parts.first() + ": " + parts.drop(1).ifEmpty { listOf("no handler code was found") }.joinToString("; ") + "."
    }

    private companion object {
        /** A named function in Python, JS/TS, Go, Kotlin or Java. */
        val functionName = Regex("""(?:def|function|func|fun)\s+(?:\([^)]*\)\s*)?(\w+)|(?:public|private|protected)\s+[\w<>\[\], ]+\s+(\w+)\s*\(""")
        /** A returned value, or what an Express-style handler sends. */
        val returns = Regex("""\breturn\s+([^\n]+)|\bres(?:\.status\(\d+\))?\.(?:json|send)\(([^\n]*)\)""")
    }
}
