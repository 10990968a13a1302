/*
 * Turns a serializer class from a parsed Python syntax tree into two JSON Schema objects: one for
 * request bodies and one for responses. buildSchemas asks collectFields for the class's ordered
 * field list. collectFields gathers fields from superclasses defined in the project, then the
 * class's own field assignments, then narrows the list through the Meta inner class when the class
 * descends from ModelSerializer. parseFieldCall turns each field assignment into a DrfField
 * holding a schema and read-only, write-only and required flags; calls to project classes go back
 * through buildSchemas to nest a schema. One warnings list is passed down every call and is
 * deduplicated at the end.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.DrfField

/**
 * Generates JSON Schema for DRF serializers (ModelSerializer /
 * Serializer). Follows inheritance from serializers in the project, as in TestSerializer(UserSerializer).
 */
object DrfSchemaGenerator {

    /**
     * The request schema drops read-only fields and the response schema drops write-only ones.
     */
    class SchemaResult(
        val requestSchema: Map<String, Any>,
        val responseSchema: Map<String, Any>,
        val warnings: List<String>
    )

    fun buildSchemas(project: ProjectTree, context: DiscoveryContext, classNode: SyntaxNode): SchemaResult? {
        val warnings = mutableListOf<String>()
        /**
         * A null here, because the class is no serializer or the superclass depth was passed,
         * becomes the caller's null.
         */
        val fields = collectFields(project, context, classNode, warnings, 0) ?: return null
        /**
         * A field flagged both read-only and write-only fails both filters, so it appears in
         * neither schema.
         */
        return SchemaResult(
            buildJsonSchema(context, classNode, fields.filter { !it.second.readOnly }, true),
            buildJsonSchema(context, classNode, fields.filter { !it.second.writeOnly }, false),
            warnings.distinct()
        )
    }

    /**
     * Returns ordered (name, field) pairs, or null when depth passes 4 or the class is not
     * recognised as a serializer.
     */
    private fun collectFields(
        project: ProjectTree, context: DiscoveryContext, classNode: SyntaxNode,
        warnings: MutableList<String>, depth: Int
    ): List<Pair<String, DrfField>>? {
        // The class itself is depth 0 and each parent adds one, so at most five levels (0 to 4)
        // are read.
        if (depth > 4) return null
        val imports = ImportTable.collectImports(context)
        val superclassNames = PythonAstScanner.listSuperclassNames(context, classNode)
        // Only names that resolve to a class_definition in the project are followed; imported DRF
        // bases do not resolve here and are checked by name instead.
        val localSuperclasses = superclassNames
            .mapNotNull { PythonAstScanner.resolveDefinition(project, context, it) }
            .filter { it.second.type == "class_definition" }

        val isModelSerializer = extendsModelSerializer(project, context, classNode, depth)
        // Only direct superclass names are tested against Serializer, ModelSerializer and
        // HyperlinkedModelSerializer imported from rest_framework.
        val declaresSerializer = superclassNames.any { imports.matches(it, DRF_PACKAGES, SERIALIZER_NAMES) }
        val parentFields = localSuperclasses.mapNotNull { (parentFile, parentClass) ->
            collectFields(project, parentFile, parentClass, warnings, depth + 1)
        }
        // A parent serializer with no fields still adds an empty list, so it counts as a parent
        // here; only parents that returned null are missing.
        if (!isModelSerializer && !declaresSerializer && parentFields.isEmpty()) return null

        val declared = mutableMapOf<String, DrfField>()
        // Parent fields are copied first, so a field the class declares itself replaces an
        // inherited one with the same name. Between parents, a later superclass never takes the same
        // name from an earlier one.
        parentFields.forEach { list -> list.forEach { pair -> declared.putIfAbsent(pair.first, pair.second) } }

        // Own fields are read in source order, so a later assignment to the same name overwrites
        // an earlier one.
        for (statement in classNode.field("body")?.children().orEmpty()) {
            // Assignments stand wrapped in expression statements.
            val child = if (statement.type == "expression_statement") statement.firstNamedChild() ?: continue else statement
            // Only the form `name = Call(...)` is read; tuple or attribute targets and non-call
            // values are skipped.
            if (child.type != "assignment") continue
            val target = child.field("left") ?: continue
            if (target.type != "identifier") continue
            val fieldName = context.sourceText(target)
            val value = child.field("right") ?: continue
            if (value.type != "call") continue
            val parsed = parseFieldCall(project, context, imports, value, warnings, depth)
            // When the call cannot be parsed, an inherited field with the same name stays in
            // place.
            if (parsed != null) declared[fieldName] = parsed
        }

        // Meta can come from the parent if the child doesn't declare it.
        var meta = findMetaClass(context, classNode)
        // metaModule records the file the Meta came from, so that Meta.model resolves against that
        // file's imports.
        var metaModule = context
        if (meta == null) {
            // Only direct parents are searched, in superclass order, and the first one with a Meta
            // wins.
            for ((parentFile, parentClass) in localSuperclasses) {
                val inherited = findMetaClass(parentFile, parentClass)
                if (inherited != null) {
                    meta = inherited
                    metaModule = parentFile
                    break
                }
            }
        }

        // A plain Serializer ignores Meta and returns the declared fields in insertion order:
        // parents' names first, then new own names.
        if (isModelSerializer && meta != null) {
            // When Meta is the class's own, metaModule is still context, so both branches pick the
            // same file.
            val declaredAtLevel = classNode.field("body")?.children()?.contains(meta) == true
            return resolveFields(project, if (declaredAtLevel) context else metaModule, meta, declared, warnings)
        }
        return declared.toList()
    }

    /**
     * Walks superclasses depth-first and returns true at the first ModelSerializer-type name from
     * rest_framework, or at a project class that itself extends one. It starts from the caller's
     * depth and shares its limit.
     */
    private fun extendsModelSerializer(project: ProjectTree, context: DiscoveryContext, classNode: SyntaxNode, depth: Int): Boolean {
        if (depth > 4) return false
        val imports = ImportTable.collectImports(context)
        for (superName in PythonAstScanner.listSuperclassNames(context, classNode)) {
            if (imports.matches(superName, DRF_PACKAGES, MODEL_SERIALIZER_NAMES)) return true
            val resolved = PythonAstScanner.resolveDefinition(project, context, superName) ?: continue
            if (resolved.second.type != "class_definition") continue
            if (extendsModelSerializer(project, resolved.first, resolved.second, depth + 1)) return true
        }
        return false
    }

    private fun parseFieldCall(
        project: ProjectTree, context: DiscoveryContext, imports: ImportTable,
        call: SyntaxNode, warnings: MutableList<String>, depth: Int
    ): DrfField? {
        // A call whose site or callee text cannot be read yields no field.
        val site = CallSiteParser.callSite(context, call) ?: return null
        val calleeText = context.sourceText(call.field("function") ?: return null)
        // The last dotted segment is the class name: `serializers.CharField` gives CharField.
        val calleeName = calleeText.substringAfterLast('.')

        // A flag is true only for a literal True; a missing keyword, False or any expression gives
        // false.
        val readOnly = readBooleanArg(context, site, "read_only") == true
        val writeOnly = readBooleanArg(context, site, "write_only") == true
        val allowNull = readBooleanArg(context, site, "allow_null") == true
        val many = readBooleanArg(context, site, "many") == true

        var schema: Map<String, Any>
        // A callee outside the known DRF fields is treated as a nested serializer. A callee that
        // does not resolve, is not a class, or is no serializer returns null, and the field is
        // dropped.
        if (!imports.matches(calleeText, DRF_PACKAGES, FIELD_SCHEMAS.keys)) {
            val resolved = PythonAstScanner.resolveDefinition(project, context, calleeText) ?: return null
            if (resolved.second.type != "class_definition") return null
            val nested = buildSchemas(project, resolved.first, resolved.second) ?: return null
            warnings.addAll(nested.warnings)
            // many=True wraps only nested serializers in an array; it is ignored for DRF field
            // classes.
            schema = if (many) mapOf("type" to "array", "items" to nested.responseSchema) else nested.responseSchema
        } else {
            when (calleeName) {
                "ListField" -> {
                    val childNode = CallSiteParser.keywordArgument(context, site, "child")
                    // The child is parsed with the same imports; a missing or unparsable child
                    // leaves items as an empty schema.
                    val child = childNode?.let { parseFieldCall(project, context, imports, it, warnings, depth) }
                    schema = mapOf("type" to "array", "items" to (child?.schema ?: emptyMap<String, Any>()))
                }
                "ChoiceField", "MultipleChoiceField" -> {
                    // Choices are taken from the first positional argument or the choices keyword.
                    val choices = parseChoices(context, PythonAstScanner.findArgument(context, site, 0, "choices"))
                    schema = if (calleeName == "MultipleChoiceField") mapOf("type" to "array", "items" to choices) else choices
                }
                else -> schema = FIELD_SCHEMAS.getValue(calleeName)
            }
        }

        val isNonRequiredType = calleeName in NON_REQUIRED_FIELD_NAMES
        val explicitRequired = readBooleanArg(context, site, "required")
        // An explicit literal required wins. Otherwise: CharField(read_only=True) is not required,
        // IntegerField() is, and CharField(default="x") is not.
        val required = explicitRequired
            ?: (!readOnly && !isNonRequiredType && CallSiteParser.keywordArgument(context, site, "default") == null)

        // Adding the pair replaces any nullable already in the schema, as NullBooleanField has.
        val finalSchema = if (allowNull) schema + ("nullable" to true) else schema
        // Non-required types are stored as read-only, so a ReadOnlyField or SerializerMethodField
        // stays out of the request schema even with required=True.
        return DrfField(finalSchema, readOnly || isNonRequiredType, writeOnly, required)
    }

    /** Resolves Meta.fields (explicit list, "__all__" or exclude) and applies read_only_fields and extra_kwargs. */
    private fun resolveFields(
        project: ProjectTree, context: DiscoveryContext, meta: SyntaxNode,
        declared: Map<String, DrfField>, warnings: MutableList<String>
    ): List<Pair<String, DrfField>> {
        // Meta.model is taken as source text and resolved as a project definition from the Meta's
        // file.
        val modelNode = PythonAstScanner.findAssignedValue(context, meta, "model")
        val modelName = modelNode?.let { context.sourceText(it) }
        val modelClass = modelName?.let { PythonAstScanner.resolveDefinition(project, context, it) }
            ?.takeIf { it.second.type == "class_definition" }
        val modelFields = modelClass?.let { DjangoFieldMapper.mapFields(project, it.first, it.second) }
        // The warning fires only when a model is named but cannot be resolved or mapped; a Meta
        // without model gets none.
        if (modelName != null && modelFields == null) {
            warnings.add("Model $modelName is not declared in this folder: only the serializer's declared fields are described")
        }
        val modelFieldsOrEmpty = modelFields ?: emptyMap<String, DrfField>()

        val fieldsNode = PythonAstScanner.findAssignedValue(context, meta, "fields")
        val fieldNames: List<String>
        // "__all__" lists the model fields in the model's order, then declared names the model
        // lacks.
        if (fieldsNode != null && PythonAstScanner.resolveStringLiteral(context, fieldsNode) == "__all__") {
            fieldNames = modelFieldsOrEmpty.keys.toList() + declared.keys.filter { it !in modelFieldsOrEmpty }
        } else if (fieldsNode != null) {
            // An explicit list keeps its own order and may name fields that are unknown here; the
            // loop below handles them.
            fieldNames = PythonAstScanner.resolveStringList(context, fieldsNode)
                ?: run {
                    warnings.add("Meta.fields is not a literal list: only declared fields are described")
                    declared.keys.toList()
                }
        } else {
            // With no fields entry, all known names are used minus exclude; a non-literal exclude
            // counts as empty.
            val excluded = PythonAstScanner.findAssignedValue(context, meta, "exclude")
                ?.let { PythonAstScanner.resolveStringList(context, it) } ?: emptyList()
            fieldNames = (modelFieldsOrEmpty.keys.toList() + declared.keys.filter { it !in modelFieldsOrEmpty })
                .filterNot { excluded.contains(it) }
        }

        val readOnlyFields = (PythonAstScanner.findAssignedValue(context, meta, "read_only_fields")
            ?.let { PythonAstScanner.resolveStringList(context, it) } ?: emptyList()).toSet()
        val extraKwargs = parseExtraKwargs(context, PythonAstScanner.findAssignedValue(context, meta, "extra_kwargs"))

        val result = mutableListOf<Pair<String, DrfField>>()
        for (name in fieldNames) {
            // A declared field wins over a model field with the same name.
            var field = declared[name] ?: modelFieldsOrEmpty[name]
            if (field == null) {
                val isUrl = name == "url"
                // An unknown "url" becomes a read-only URI string with no warning. Any other
                // unknown name gets an empty schema and is writable and not required.
                field = DrfField(if (isUrl) mapOf("type" to "string", "format" to "uri") else emptyMap(), isUrl, false, false)
                if (!isUrl) warnings.add("Field $name is neither declared nor a field of the model read: its type is not described")
            }
            val kwargs = extraKwargs[name] ?: emptyMap<String, Boolean>()
            val readOnly = field.readOnly || readOnlyFields.contains(name) || kwargs["read_only"] == true
            val writeOnly = field.writeOnly || kwargs["write_only"] == true
            // Read-only forces required to false even if extra_kwargs says otherwise. For example,
            // read_only_fields=["id"] with {"id": {"required": True}} still gives false.
            val required = if (readOnly) false else (kwargs["required"] ?: field.required)
            result.add(name to DrfField(field.schema, readOnly, writeOnly, required))
        }
        return result
    }

    /**
     * Only a literal dictionary is read. Keys must be string literals, and only literal True/False
     * flags are kept; a non-dict value yields an empty flag map for that field.
     */
    private fun parseExtraKwargs(context: DiscoveryContext, node: SyntaxNode?): Map<String, Map<String, Boolean>> {
        if (node == null || node.type != "dictionary") return emptyMap()
        val result = mutableMapOf<String, Map<String, Boolean>>()
        for (entry in node.children().filter { it.type == "pair" }) {
            val fieldName = PythonAstScanner.resolveStringLiteral(context, entry.field("key")) ?: continue
            val value = entry.field("value")
            val innerPairs = (if (value?.type == "dictionary") value.children() else emptyList())
                .filter { it.type == "pair" }
            val flags = mutableMapOf<String, Boolean>()
            for (inner in innerPairs) {
                val flagName = PythonAstScanner.resolveStringLiteral(context, inner.field("key")) ?: continue
                val flagValue = parseBoolean(inner.field("value")) ?: continue
                flags[flagName] = flagValue
            }
            result[fieldName] = flags
        }
        return result
    }

    private fun parseChoices(context: DiscoveryContext, node: SyntaxNode?): Map<String, Any> {
        // For (value, label) tuples the first element is the value, and a bare item is used as it
        // stands.
        val items = if (node?.type == "list" || node?.type == "tuple") node.namedChildren() else emptyList()
        val values = items.map {
            PythonAstScanner.resolveStringLiteral(context, if (it.type == "tuple") it.firstNamedChild() else it)
        }
        // The enum is kept only when every item is a string literal. An empty list or one
        // non-literal item falls back to a plain string.
        if (values.isNotEmpty() && values.all { it != null }) {
            return mapOf("type" to "string", "enum" to values)
        }
        return mapOf("type" to "string")
    }

    /**
     * Non-literal nodes give null, so callers treat them as unknown and not as false.
     */
    fun parseBoolean(node: SyntaxNode?): Boolean? = when (node?.type) {
        "true" -> true
        "false" -> false
        else -> null // None, expression, variable: inconclusive
    }

    private fun buildJsonSchema(
        context: DiscoveryContext, anchor: SyntaxNode, fields: List<Pair<String, DrfField>>, forRequest: Boolean
    ): Map<String, Any> = buildMap<String, Any> {
        put("type", "object")
        // Only the response schema marks read-only properties; the request schema has already
        // filtered them out.
        put("properties", fields.associate { (name, field) ->
            name to (if (field.readOnly && !forRequest) field.schema + ("readOnly" to true) else field.schema)
        })
        // Only the request schema lists required fields, and only when there are any.
        if (forRequest) {
            fields.filter { it.second.required }
                .map { it.first }
                .takeIf { it.isNotEmpty() }
                ?.let { put("required", it) }
        }
        // x-source points at the serializer class node the schema was built from.
        put("x-source", context.evidenceOf(anchor))
    }

    private fun readBooleanArg(context: DiscoveryContext, site: CallSite, name: String): Boolean? =
        parseBoolean(CallSiteParser.keywordArgument(context, site, name))

    /**
     * The first nested class named Meta is used; later ones are ignored.
     */
    private fun findMetaClass(context: DiscoveryContext, classNode: SyntaxNode): SyntaxNode? =
        classNode.field("body")?.children()
            ?.firstOrNull { it.type == "class_definition" && classNameOf(context, it) == "Meta" }

    private fun classNameOf(context: DiscoveryContext, classNode: SyntaxNode): String? =
        classNode.field("name")?.let { context.sourceText(it) }

    private val DRF_PACKAGES = setOf("rest_framework")
    private val MODEL_SERIALIZER_NAMES = setOf("ModelSerializer", "HyperlinkedModelSerializer")
    private val SERIALIZER_NAMES = MODEL_SERIALIZER_NAMES + "Serializer"
    /**
     * These types default to not required, and parseFieldCall also stores them as read-only.
     */
    private val NON_REQUIRED_FIELD_NAMES = setOf(
        "ReadOnlyField", "SerializerMethodField", "StringRelatedField", "HyperlinkedIdentityField"
    )

    private val STR = mapOf("type" to "string")
    /**
     * The keys also decide which callees count as DRF fields. For ListField, ChoiceField and
     * MultipleChoiceField the schema is built from the call's arguments, not taken from here.
     */
    private val FIELD_SCHEMAS: Map<String, Map<String, Any>> = mapOf(
        "CharField" to STR, "RegexField" to STR, "SlugField" to STR, "IPAddressField" to STR,
        "EmailField" to STR + ("format" to "email"),
        "URLField" to STR + ("format" to "uri"),
        "UUIDField" to STR + ("format" to "uuid"),
        "IntegerField" to mapOf("type" to "integer"),
        "FloatField" to mapOf("type" to "number"),
        "DecimalField" to STR + ("format" to "decimal"),
        "BooleanField" to mapOf("type" to "boolean"),
        "NullBooleanField" to mapOf("type" to "boolean", "nullable" to true),
        "DateTimeField" to STR + ("format" to "date-time"),
        "DateField" to STR + ("format" to "date"),
        "TimeField" to STR + ("format" to "time"),
        "DurationField" to STR,
        "ChoiceField" to STR,
        "MultipleChoiceField" to mapOf("type" to "array", "items" to STR),
        "FileField" to STR + ("format" to "uri"),
        "ImageField" to STR + ("format" to "uri"),
        "ListField" to mapOf("type" to "array", "items" to emptyMap<String, Any>()),
        "DictField" to mapOf("type" to "object"),
        "HStoreField" to mapOf("type" to "object"),
        "JSONField" to emptyMap<String, Any>(),
        "ReadOnlyField" to emptyMap<String, Any>(),
        "SerializerMethodField" to emptyMap<String, Any>(),
        "PrimaryKeyRelatedField" to mapOf("type" to "integer"),
        "SlugRelatedField" to STR, "StringRelatedField" to STR,
        "HyperlinkedRelatedField" to STR + ("format" to "uri"),
        "HyperlinkedIdentityField" to STR + ("format" to "uri")
    )
}
