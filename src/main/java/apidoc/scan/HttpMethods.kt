package apidoc.scan

/** HTTP method names and the path forms every scanner shares. */
object HttpMethods {
    /** Lower-case method names that route declarations use. */
    val methodNames: Set<String> = setOf("get", "post", "put", "patch", "delete", "head", "options", "trace")

    /** A `{name}` path parameter; group 1 is the name. */
    val pathParamRegex = Regex("""\{([A-Za-z_][A-Za-z0-9_]*)\}""")

    private val plainSegment = Regex("""[A-Za-z0-9._~!$&'()+,;=@-]*|\{[A-Za-z_][A-Za-z0-9_]*\}""")

    /**
     * Whether [path] is absolute and each segment is literal text or one `{name}` parameter: no
     * wildcard, optional, regex or typed segment.
     */
    fun isPlainPath(path: String): Boolean =
        path.startsWith("/") && path.drop(1).split('/').all { plainSegment.matches(it) }
}
