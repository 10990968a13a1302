package apidoc.scan

import com.altatix.apidoc.language.TypeShape

/** JSON schemas of scalar types, and the reading of type text that every language plugin shares. */
object TypeMappings {
    fun string(): Map<String, Any?> = mapOf("type" to "string")

    fun integer(): Map<String, Any?> = mapOf("type" to "integer")

    fun number(): Map<String, Any?> = mapOf("type" to "number")

    fun boolean(): Map<String, Any?> = mapOf("type" to "boolean")

    /** JDK and common library types that Java and Kotlin serialize as scalars. */
    fun sharedJvmTypes(): Map<String, Map<String, Any?>> = mapOf(
        "BigDecimal" to number(), "BigInteger" to integer(),
        "UUID" to string() + ("format" to "uuid"),
        "LocalDate" to string() + ("format" to "date"),
        "LocalTime" to string() + ("format" to "time"),
        "LocalDateTime" to string() + ("format" to "date-time"),
        "OffsetDateTime" to string() + ("format" to "date-time"),
        "ZonedDateTime" to string() + ("format" to "date-time"),
        "Instant" to string() + ("format" to "date-time"),
        "Date" to string() + ("format" to "date-time"),
        "Duration" to string() + ("format" to "duration"),
        "URI" to string() + ("format" to "uri"),
        "Object" to emptyMap(), "Any" to emptyMap(),
    )

    fun jvmCollectionTypes(): Set<String> = setOf(
        "List", "ArrayList", "LinkedList", "Collection", "Iterable", "Set", "HashSet", "LinkedHashSet", "SortedSet",
        "TreeSet", "MutableList", "MutableSet", "MutableCollection", "Array", "Sequence",
    )

    fun jvmMapTypes(): Set<String> = setOf("Map", "HashMap", "LinkedHashMap", "TreeMap", "SortedMap", "MutableMap")

    fun jvmOptionalTypes(): Set<String> = setOf("Optional")

    /** Kotlin's `T?`. */
    fun nullableSuffixes(): Set<String> = setOf("?")

    /** Splits type arguments on commas outside brackets: `str, Dict[str, int]` gives two. */
    fun splitTypeArguments(text: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        text.forEachIndexed { index, char ->
            when (char) {
                '[', '<', '(' -> depth++
                ']', '>', ')' -> depth--
                ',' -> if (depth == 0) {
                    parts.add(text.substring(start, index).trim())
                    start = index + 1
                }
            }
        }
        parts.add(text.substring(start).trim())
        return parts.filter { it.isNotEmpty() }
    }

    /**
     * The shape of [typeName]: one of [primitives] by its full or last dotted name, `T[]`, or `Head<...>` /
     * `Head[...]` whose head is in [collectionNames] (array), [mappings] (dictionary of the last argument),
     * [optionals] (nullable) or [wrappers] (the argument itself); any other name is a [TypeShape.Named].
     * Nested type text is read by [resolve].
     */
    fun resolve(
        typeName: String,
        primitives: Map<String, Map<String, Any?>>,
        resolve: (String) -> TypeShape,
        collectionNames: Set<String> = emptySet(),
        mappings: Set<String> = emptySet(),
        optionals: Set<String> = emptySet(),
        wrappers: Set<String> = emptySet(),
        nullableSuffixes: Set<String> = emptySet(),
    ): TypeShape {
        val type = typeName.trim()
        if (type.isEmpty()) return TypeShape.Unknown("No type is declared")
        nullableSuffixes.firstOrNull { type.endsWith(it) }?.let { return TypeShape.Nullable(resolve(type.removeSuffix(it))) }
        primitives[type]?.let { return TypeShape.Scalar(it) }
        if (type.endsWith("[]")) return TypeShape.Array(resolve(type.removeSuffix("[]")))
        val open = type.indexOfFirst { it == '<' || it == '[' }
        val head = if (open > 0) type.substring(0, open).trim() else type
        if (!head.matches(Regex("[A-Za-z_][\\w.]*")) || (open > 0 && type.last() != (if (type[open] == '<') '>' else ']'))) {
            return TypeShape.Unknown("Type $type needs resolution")
        }
        val arguments = if (open > 0) splitTypeArguments(type.substring(open + 1, type.length - 1)) else emptyList()
        val name = head.substringAfterLast('.')
        val single = arguments.singleOrNull()
        when {
            name in collectionNames -> return single?.let { TypeShape.Array(resolve(it)) } ?: TypeShape.Unknown("Type $type needs resolution")
            name in mappings -> return arguments.takeIf { it.size == 2 }?.let { TypeShape.Dictionary(resolve(it.last())) }
                ?: TypeShape.Unknown("Type $type needs resolution")
            name in optionals -> return single?.let { TypeShape.Nullable(resolve(it)) } ?: TypeShape.Unknown("Type $type needs resolution")
            name in wrappers -> return single?.let(resolve) ?: TypeShape.Unknown("Type $type needs resolution")
        }
        if (arguments.isEmpty()) primitives[name]?.let { return TypeShape.Scalar(it) }
        return TypeShape.Named(name, arguments.map(resolve))
    }
}
