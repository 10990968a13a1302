package com.altatix.apidoc

/**
 * An entry point that is not an HTTP route: a CLI command, an RPC service, a GraphQL resolver, a
 * scheduled job or a message listener. [kind] is command, rpc-serves, graphql, scheduled or job;
 * [target] is what it is bound to, such as a topic, a queue, a schedule or the GraphQL operation type.
 */
data class ApiEntry(
    val kind: String,
    val name: String,
    val target: String?,
    val source: ApiEvidence,
)
