package apidoc.scan

import com.altatix.apidoc.language.python.DrfField

object DjangoFieldMapper {

    /** Adds an `id` field in front unless one of the collected fields is declared as primary key. */
    fun mapFields(tree: ProjectTree, file: DiscoveryContext, node: SyntaxNode): Map<String, DrfField>? {
        val collected = collectModelFields(tree, file, node, 0) ?: return null
        // Inherited primary keys count too, so a base's pk also suppresses the synthetic `id`.
        val hasPk = collected.values.any { it.second }
        return if (hasPk) collected.mapValues { it.value.first } else {
            // `id` stays first. A collected `id` that is not a primary key replaces the value but
            // keeps that first position.
            linkedMapOf("id" to ID_FIELD) + collected.mapValues { it.value.first }
        }
    }

    /** Collect declared model fields, merging base classes first so the child class can
     *  override a base field by redeclaration.  Returns `null` when the class isn't a Django
     *  model at all (no direct or inherited `Model` base) or the base chain is too deep. */
    private fun collectModelFields(
        tree: ProjectTree,
        file: DiscoveryContext,
        node: SyntaxNode,
        depth: Int,
    ): LinkedHashMap<String, Pair<DrfField, Boolean>>? {
        // Depth 0 through 4 is allowed, so five class levels. Deeper chains return null, which a
        // caller treats the same as "not a model".
        if (depth > 4) return null
        val table = ImportTable.collectImports(file)
        val bases = PythonAstScanner.listSuperclassNames(file, node)
        val merged = LinkedHashMap<String, Pair<DrfField, Boolean>>()
        var isModel = bases.any { table.matches(it, DJANGO_MODULES, setOf("Model")) }
        for (base in bases) {
            val (baseFile, baseNode) = PythonAstScanner.resolveDefinition(tree, file, base) ?: continue
            if (baseNode.type != "class_definition") continue
            val baseFields = collectModelFields(tree, baseFile, baseNode, depth + 1) ?: continue
            // Any base that resolves to a model makes this class a model, even without a direct
            // `Model` base.
            isModel = true
            // Bases merge in declaration order, and an earlier base keeps its own
            // same-named field. The child's own assignments below override both.
            baseFields.forEach(merged::putIfAbsent)
        }
        if (!isModel) return null
        for (statement in node.field("body")?.children() ?: emptyList()) {
            // Only plain `name = Call(...)` statements are read. Annotated, tuple or attribute
            // targets are skipped.
            val stmt = if (statement.type == "expression_statement") statement.firstNamedChild() ?: continue else statement
            if (stmt.type != "assignment") continue
            val name = stmt.field("left")?.takeIf { it.type == "identifier" }?.let(file::sourceText) ?: continue
            val call = stmt.field("right") ?: continue
            if (call.type != "call") continue
            val calleeText = call.field("function")?.let(file::sourceText) ?: continue
            if (!table.matches(calleeText, DJANGO_MODULES, FIELD_TYPE_SCHEMAS.keys)) continue
            merged[name] = buildField(file, call, calleeText.substringAfterLast('.'))
        }
        return merged
    }

    /** Map one `models.<Field>(...)` call to a [DrfField], emitting a `nullable` marker for
     *  `null=True`, translating `primary_key` / `null` / `blank` / `default` / `editable` /
     *  `auto_now*` into required-ness and read-only flags, and reporting whether the field is
     *  the class's primary key. */
    private fun buildField(file: DiscoveryContext, call: SyntaxNode, type: String): Pair<DrfField, Boolean> {
        val site = CallSiteParser.callSite(file, call)!!
        // A missing or unparsable keyword counts as false.
        fun flag(name: String) = DrfSchemaGenerator.parseBoolean(CallSiteParser.keywordArgument(file, site, name)) == true

        val isPk = flag("primary_key")
        val nullable = flag("null")
        val autoSet = type in AUTO_FIELD_TYPES || flag("auto_now") || flag("auto_now_add")
        // Only an explicit value parsed as false makes the field read-only. A missing or
        // unparsable `editable` keeps it writable.
        val noneditable = (CallSiteParser.keywordArgument(file, site, "editable")
            ?.let(DrfSchemaGenerator::parseBoolean) == false)
        val readOnly = autoSet || noneditable
        // `CharField(max_length=10)` is required. Adding `blank=True`, `null=True` or any
        // `default`, even `default=None`, makes it optional.
        val required = !readOnly && !flag("blank") && !nullable &&
            CallSiteParser.keywordArgument(file, site, "default") == null
        val schema = FIELD_TYPE_SCHEMAS.getValue(type).let { if (nullable) it + ("nullable" to true) else it }
        return DrfField(schema, readOnly, false, required) to isPk
    }

    private val DJANGO_MODULES = setOf("django")

    private val INTEGER_SCHEMA = mapOf("type" to "integer")
    private val STRING_SCHEMA = mapOf("type" to "string")

    private val ID_FIELD = DrfField(INTEGER_SCHEMA, true, false, false)

    /** Primary-key auto field types: read-only and never required. */
    private val AUTO_FIELD_TYPES = setOf("AutoField", "BigAutoField", "SmallAutoField")

    /** `models.<Field>` class name → OpenAPI schema.  Relations map to integer ids. */
    private val FIELD_TYPE_SCHEMAS: Map<String, Map<String, Any>> = mapOf(
        "AutoField" to INTEGER_SCHEMA,
        "BigAutoField" to INTEGER_SCHEMA,
        "SmallAutoField" to INTEGER_SCHEMA,
        "IntegerField" to INTEGER_SCHEMA,
        "BigIntegerField" to INTEGER_SCHEMA,
        "SmallIntegerField" to INTEGER_SCHEMA,
        "PositiveIntegerField" to INTEGER_SCHEMA,
        "PositiveSmallIntegerField" to INTEGER_SCHEMA,
        "PositiveBigIntegerField" to INTEGER_SCHEMA,
        "FloatField" to mapOf("type" to "number"),
        "DecimalField" to STRING_SCHEMA + ("format" to "decimal"),
        "CharField" to STRING_SCHEMA,
        "TextField" to STRING_SCHEMA,
        "SlugField" to STRING_SCHEMA,
        "GenericIPAddressField" to STRING_SCHEMA,
        "EmailField" to STRING_SCHEMA + ("format" to "email"),
        "URLField" to STRING_SCHEMA + ("format" to "uri"),
        "UUIDField" to STRING_SCHEMA + ("format" to "uuid"),
        "BooleanField" to mapOf("type" to "boolean"),
        "NullBooleanField" to mapOf("type" to "boolean"),
        "DateTimeField" to STRING_SCHEMA + ("format" to "date-time"),
        "DateField" to STRING_SCHEMA + ("format" to "date"),
        "TimeField" to STRING_SCHEMA + ("format" to "time"),
        "DurationField" to STRING_SCHEMA,
        "BinaryField" to STRING_SCHEMA,
        "JSONField" to emptyMap(),
        "FileField" to STRING_SCHEMA + ("format" to "uri"),
        "ImageField" to STRING_SCHEMA + ("format" to "uri"),
        "ForeignKey" to INTEGER_SCHEMA,
        "OneToOneField" to INTEGER_SCHEMA,
        "ManyToManyField" to mapOf("type" to "array", "items" to INTEGER_SCHEMA),
    )
}
