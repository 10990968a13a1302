package apidoc.scan

/** A schema that stands for a type the scan could not resolve; [reason] says what needs review. */
fun unresolvedSchema(reason: String): Map<String, Any?> = mapOf("x-unresolved" to reason)
