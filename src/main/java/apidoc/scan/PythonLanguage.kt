/*
 * Turns Python source into type declarations and Python annotation text into TypeShapes.
 * extractTypes walks every class_definition node and sorts each class into enum, model or
 * dataclass, or plain class, judging by its bases and decorators. It builds fields from annotated
 * assignments in the class body: PydanticField reads the default value and any Field metadata, and
 * parseType handles the annotation text. parseType handles quotes, top-level `|` unions and the
 * Annotated, Optional, Union and Literal subscripts itself, recursing on inner parts, and passes
 * everything else to TypeMappings.resolve with the tables declared here.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.language.python.PydanticField

/**
 * Python type shapes: Pydantic models, dataclasses and enums are read from the syntax tree,
 * annotations are turned into [TypeShape]s.
 */
object PythonLanguage : LanguagePlugin {

    override val id: String = "python"

    /** Bases that make a class a model whose annotated attributes are fields. */
    private val MODEL_BASES: Set<String> = setOf(
        "BaseModel",
        "pydantic.BaseModel",
        "SQLModel",
        "sqlmodel.SQLModel",
        "GenericModel",
        "pydantic.generics.GenericModel",
    )

    /**
     * Matched against the last dotted segment of each base in extractTypes, so `enum.Enum` counts
     * as well as `Enum`.
     */
    private val ENUM_BASES: Set<String> = setOf("Enum", "StrEnum", "IntEnum")

    /** Bases that are not reported as supertypes. */
    private val IGNORED_BASES: Set<String> = setOf("object", "ABC", "Protocol", "str", "int")

    /**
     * Lookup table handed to TypeMappings.resolve; formatted entries add a "format" key to the
     * plain string schema, and "Any" and "object" map to an empty map.
     */
    private val PRIMITIVES: Map<String, Map<String, Any?>> = mapOf(
        "str" to TypeMappings.string(),
        "int" to TypeMappings.integer(),
        "float" to TypeMappings.number(),
        "bool" to TypeMappings.boolean(),
        "bytes" to TypeMappings.string(),
        "Decimal" to TypeMappings.number(),
        "datetime" to TypeMappings.string() + ("format" to "date-time"),
        "AwareDatetime" to TypeMappings.string() + ("format" to "date-time"),
        "NaiveDatetime" to TypeMappings.string() + ("format" to "date-time"),
        "date" to TypeMappings.string() + ("format" to "date"),
        "time" to TypeMappings.string() + ("format" to "time"),
        "timedelta" to TypeMappings.string() + ("format" to "duration"),
        "UUID" to TypeMappings.string() + ("format" to "uuid"),
        "UUID1" to TypeMappings.string() + ("format" to "uuid"),
        "UUID4" to TypeMappings.string() + ("format" to "uuid"),
        "EmailStr" to TypeMappings.string() + ("format" to "email"),
        "NameEmail" to TypeMappings.string(),
        "HttpUrl" to TypeMappings.string() + ("format" to "uri"),
        "AnyUrl" to TypeMappings.string() + ("format" to "uri"),
        "AnyHttpUrl" to TypeMappings.string() + ("format" to "uri"),
        "SecretStr" to TypeMappings.string() + ("format" to "password"),
        "IPv4Address" to TypeMappings.string() + ("format" to "ipv4"),
        "IPv6Address" to TypeMappings.string() + ("format" to "ipv6"),
        "StrictStr" to TypeMappings.string(),
        "StrictInt" to TypeMappings.integer(),
        "StrictFloat" to TypeMappings.number(),
        "StrictBool" to TypeMappings.boolean(),
        "PositiveInt" to TypeMappings.integer(),
        "NegativeInt" to TypeMappings.integer(),
        "NonNegativeInt" to TypeMappings.integer(),
        "NonPositiveInt" to TypeMappings.integer(),
        "PositiveFloat" to TypeMappings.number(),
        "NonNegativeFloat" to TypeMappings.number(),
        "Any" to emptyMap(),
        "object" to emptyMap(),
        "dict" to mapOf("type" to "object"),
        "list" to mapOf("type" to "array", "items" to emptyMap<String, Any?>()),
    )

    /**
     * Passed to TypeMappings.resolve as the sequence heads; typing-module and lowercase builtin
     * spellings are both listed because names are matched as written.
     */
    private val SEQUENCE_TYPES: Set<String> = setOf(
        "List", "Set", "Sequence", "list", "set", "frozenset", "FrozenSet", "Iterable", "Collection", "MutableSequence",
    )

    private val MAPPING_TYPES: Set<String> = setOf(
        "Dict", "dict", "Mapping", "MutableMapping", "DefaultDict", "OrderedDict",
    )

    /**
     * Steps run in a fixed order: union split first, then the four known subscript heads, then the
     * generic resolver. For example, `Optional[int] | None` splits first into ["Optional[int]",
     * "None"], so it becomes Nullable(Nullable(int)).
     */
    override fun parseType(annotation: String): TypeShape {
        // Strips one pair of matching double quotes, then one pair of single quotes, so a forward
        // reference written as "'User'" is parsed as User; a quote on only one end is left in
        // place.
        val type = annotation.trim().removeSurrounding("\"").removeSurrounding("'")
        // A top-level `A | B` union
        splitUnion(type).takeIf { it.size > 1 }?.let { return unionShape(it, type) }
        // `open > 0` requires a name before the bracket, and the closing bracket must end the
        // text, so the whole type is one subscript. Heads other than the four below fall through
        // to TypeMappings.resolve.
        val open = type.indexOf('[')
        if (open > 0 && type.endsWith(']')) {
            // Only the last dotted segment is compared, so `typing.Optional[...]` and
            // `Optional[...]` take the same branch.
            val head = type.substring(0, open).substringAfterLast('.')
            // For `Annotated[int, Field(gt=0)]` the text between the first '[' and the final ']'
            // is split into arguments. Annotated keeps only the first argument's shape. Its Field
            // metadata is read separately, through annotatedFieldCall. Optional needs exactly one
            // argument, or the result is Unknown.
            val arguments = TypeMappings.splitTypeArguments(type.substring(open + 1, type.length - 1))
            when (head) {
                "Annotated" -> return arguments.firstOrNull()?.let { parseType(it) }
                    ?: TypeShape.Unknown("Annotated type $type needs resolution")
                "Optional" -> return arguments.singleOrNull()?.let { TypeShape.Nullable(parseType(it)) }
                    ?: TypeShape.Unknown("Type $type needs resolution")
                "Union" -> return unionShape(arguments, type)
                "Literal" -> return literalShape(arguments)
                    ?: TypeShape.Unknown("Literal $type needs resolution")
            }
        }
        // Bare names and subscripts with any other head end up here; passing ::parseType lets the
        // resolver recurse into nested arguments with these same rules.
        return TypeMappings.resolve(type, PRIMITIVES, ::parseType, SEQUENCE_TYPES, mappings = MAPPING_TYPES)
    }

    /**
     * Classes whose name node is missing are dropped. Every other class yields exactly one
     * declaration, even when none of its attributes become fields.
     */
    override fun extractTypes(file: DiscoveryContext): List<TypeDeclaration> =
        file.tree.root.descendants()
            .filter { it.type == "class_definition" }
            .mapNotNull { node ->
                val name = node.field("name")?.let { file.sourceText(it) } ?: return@mapNotNull null
                val bases = baseClasses(file, node)
                val baseNames = bases.map { it.first }
                // Model bases are compared by full text, so only the spellings listed in
                // MODEL_BASES count. Enum and ignored bases are compared by their last segment
                // instead.
                val isModel = baseNames.any { it in MODEL_BASES }
                val hasFields = isModel || isDataclass(file, node)
                // The enum check comes before all field handling, so an enum class gets only enum
                // values and no fields or supertypes.
                if (baseNames.any { it.substringAfterLast('.') in ENUM_BASES }) {
                    return@mapNotNull enumDeclaration(file, node, name)
                }
                // Model classes report no supertypes at all. Other classes drop ignored bases and
                // Generic by last segment; for example, `class Page(Generic[T], Base)` keeps only
                // Base.
                val supertypes = if (isModel) {
                    emptyList()
                } else {
                    bases.filter {
                        it.first.substringAfterLast('.') !in IGNORED_BASES &&
                            it.first.substringAfterLast('.') != "Generic"
                    }
                }
                // A class-body assignment can appear directly or wrapped in an
                // expression_statement; both shapes are accepted.
                val assignments = (node.field("body")?.children() ?: emptyList()).mapNotNull { statement ->
                    statement.takeIf { it.type == "assignment" }
                        ?: statement.takeIf { it.type == "expression_statement" }
                            ?.children()?.firstOrNull { it.type == "assignment" }
                }
                // Fields are collected for every non-enum class, not only models and dataclasses;
                // hasFields affects only the message below. The target must be a plain identifier,
                // so tuple and attribute targets are skipped.
                val fields = assignments.mapNotNull { assignment ->
                    val fieldName = assignment.field("left")
                        ?.takeIf { it.type == "identifier" }
                        ?.let { file.sourceText(it) }
                        ?: return@mapNotNull null
                    // Assignments without an annotation, such as `x = 1`, are not fields.
                    val annotation = assignment.field("type") ?: return@mapNotNull null
                    // Private attributes and class variables are not fields
                    if (fieldName.startsWith("_") || file.sourceText(annotation).removePrefix("typing.").startsWith("ClassVar")) {
                        return@mapNotNull null
                    }
                    // The right-hand side may be null for a bare `name: T`; the Field call found
                    // in Annotated metadata is passed alongside it.
                    val field = PydanticField.parseField(
                        file,
                        assignment.field("right"),
                        annotatedFieldCall(file, annotation),
                    )
                    // Fields that PydanticField marks as relationships are left out of the
                    // declaration.
                    if (field.relationship) return@mapNotNull null
                    // When an alias exists it replaces the attribute name, and the fourth argument
                    // records that an alias was used.
                    TypeField(
                        field.alias ?: fieldName,
                        parseType(file.sourceText(annotation)),
                        field.required,
                        field.alias != null,
                        field.facts,
                    )
                }
                // The message appears only when the class is neither a model nor a dataclass and
                // has no reported supertypes. A plain `class Foo:` gets it, while `class
                // Foo(Bar):` does not.
                TypeDeclaration(
                    name,
                    platform,
                    file.evidenceOf(node),
                    fields,
                    if (!hasFields && supertypes.isEmpty()) {
                        "Only Pydantic model and dataclass fields are extracted: $name"
                    } else {
                        null
                    },
                    typeParameters(file, node, supertypes),
                    supertypes = supertypes.map { it.first.substringAfterLast('.') },
                    typeArguments = supertypes
                        .filter { it.second.isNotEmpty() }
                        .associate { (base, arguments) ->
                            base.substringAfterLast('.') to arguments.map { parseType(file.sourceText(it)) }
                        },
                )
            }
            .toList()

    /** Whether the class carries a `@dataclass` decorator, bare or called. */
    private fun isDataclass(file: DiscoveryContext, node: SyntaxNode): Boolean {
        // Decorators sit on the enclosing decorated_definition node, not on the class node. An
        // undecorated class has a different parent, so the list is empty.
        val decorators = node.parent?.takeIf { it.type == "decorated_definition" }?.children() ?: emptyList()
        return decorators.filter { it.type == "decorator" }.any { decorator ->
            val target = decorator.firstNamedChild()?.let { if (it.type == "call") it.field("function") else it }
            target != null &&
                (target.type == "identifier" || target.type == "attribute") &&
                file.sourceText(target).substringAfterLast('.') == "dataclass"
        }
    }

    /**
     * Type parameters from PEP 695 syntax, else from a `Generic[...]` base, else the module's
     * TypeVars that appear in the arguments of the given supertypes.
     */
    private fun typeParameters(
        file: DiscoveryContext,
        node: SyntaxNode,
        supertypes: List<Pair<String, List<SyntaxNode>>>,
    ): List<String> {
        // PEP 695 parameters take priority; `class Box[T: int]` yields "T" because any bound after
        // ':' is cut off.
        node.field("type_parameters")?.let { parameters ->
            return parameters.children()
                .filter { it.isNamed && !it.isExtra }
                .map { file.sourceText(it).substringBefore(':').trim() }
                .filter { it.isNotEmpty() }
        }
        // baseClasses is read again here because Generic was already filtered out of supertypes;
        // its arguments are taken verbatim, so `Generic[K, V]` gives ["K", "V"].
        baseClasses(file, node).firstOrNull { it.first.substringAfterLast('.') == "Generic" }?.let { generic ->
            return generic.second.map { file.sourceText(it) }
        }
        // Fallback: only identifiers inside supertype arguments that name module-level TypeVars
        // count, kept in first-seen order without duplicates. With `T = TypeVar("T")`, `class
        // IntPage(Page[T])` gives ["T"], while `Page[int]` gives none. Model classes have no
        // supertypes, so they get none this way.
        val typeVars = typeVarNames(file)
        return supertypes
            .flatMap { it.second }
            .flatMap { argument ->
                argument.descendants().filter { it.type == "identifier" }.map(file::sourceText).toList()
            }
            .filter { it in typeVars }
            .distinct()
    }

    /** Names bound at module level by `X = TypeVar(...)`. */
    private fun typeVarNames(file: DiscoveryContext): Set<String> =
        file.tree.root.children().mapNotNull { statement ->
            val expression = if (statement.type == "expression_statement") statement.firstNamedChild() else statement
            // Only direct children of the module root are examined, so TypeVars assigned inside
            // functions or conditionals are not found.
            val assignment = expression?.takeIf { it.type == "assignment" } ?: return@mapNotNull null
            val call = assignment.field("right")?.takeIf { it.type == "call" } ?: return@mapNotNull null
            // The target must be a single identifier, and the called function's last segment must
            // be TypeVar, so `typing.TypeVar(...)` counts as well.
            assignment.field("left")
                ?.takeIf { left ->
                    left.type == "identifier" &&
                        call.field("function")?.let { file.sourceText(it) }?.substringAfterLast('.') == "TypeVar"
                }
                ?.let { file.sourceText(it) }
        }.toSet()

    /** Each base class with its type arguments. */
    private fun baseClasses(file: DiscoveryContext, node: SyntaxNode): List<Pair<String, List<SyntaxNode>>> =
        (node.field("superclasses")?.children() ?: emptyList()).mapNotNull { base ->
            when (base.type) {
                "identifier" -> file.sourceText(base) to emptyList<SyntaxNode>()
                "generic_type" -> base.children().firstOrNull()?.let { file.sourceText(it) }?.let { name ->
                    name to (
                        base.childOfType("type_parameter")?.children()?.filter { it.isNamed && !it.isExtra }
                            ?: emptyList()
                        )
                }
                "attribute" -> file.sourceText(base) to emptyList<SyntaxNode>()
                "subscript" -> base.field("value")?.let { file.sourceText(it) }?.let { name ->
                    name to base.childrenByField("subscript")
                }
                else -> null
            }
        }

    private fun enumDeclaration(file: DiscoveryContext, node: SyntaxNode, name: String): TypeDeclaration {
        // Members are class-body assignments to a plain identifier, each value read through
        // file.stringValue on its right-hand side.
        val members = (node.field("body")?.children() ?: emptyList()).map { if (it.type == "expression_statement") it.firstNamedChild() ?: it else it }
            .filter { it.type == "assignment" && it.field("left")?.type == "identifier" }
            .map { file.stringValue(it.field("right")) }
        // Values are kept only when every member yields a string and there is at least one member.
        // Otherwise values is null and the message is set, including for an enum with no members.
        val values = members.filterNotNull().takeIf { it.size == members.size && it.isNotEmpty() }
        return TypeDeclaration(
            name,
            platform,
            file.evidenceOf(node),
            emptyList(),
            if (values == null) "Enum $name has members that are not strings" else null,
            enumValues = values,
        )
    }

    /** The `Field(...)` call inside the metadata of an `Annotated[...]` annotation. */
    private fun annotatedFieldCall(file: DiscoveryContext, annotation: SyntaxNode): SyntaxNode? {
        // The annotation node wraps the subscripted type; a non-generic annotation has no
        // generic_type child and yields null.
        val generic = annotation.children().firstOrNull { it.type == "generic_type" } ?: return null
        val head = generic.children().firstOrNull()?.let { file.sourceText(it) }?.substringAfterLast('.')
        if (head != "Annotated") return null
        val arguments = generic.childOfType("type_parameter")?.children() ?: emptyList()
        // The first argument is the type itself, so the search covers only the metadata arguments
        // that follow it. The first call whose function ends in Field is returned.
        for (argument in arguments.drop(1)) {
            argument.descendants().firstOrNull { candidate ->
                candidate.type == "call" &&
                    candidate.field("function")?.let { file.sourceText(it) }?.substringAfterLast('.') == "Field"
            }?.let { return it }
        }
        // Metadata without a Field call, as in `Annotated[int, "doc"]`, gives null.
        return null
    }

    /** A `Literal[...]` of only quoted strings or only integers becomes an enum schema. */
    private fun literalShape(values: List<String>): TypeShape? {
        // An empty `Literal[]` yields null, which parseType reports as Unknown.
        if (values.isEmpty()) return null
        // A value counts as a string only when both of its ends carry the same quote character.
        // For example, `Literal["a", 'b']` becomes an enum of ["a", "b"]; inner escapes are kept
        // as written.
        val strings = values.map { value ->
            value.takeIf { it.length >= 2 && it.first() in "\"'" && it.last() == it.first() }
                ?.let { it.substring(1, it.length - 1) }
        }
        if (strings.all { it != null }) {
            return TypeShape.Scalar(TypeMappings.string() + ("enum" to strings))
        }
        // Integers are parsed as Long, so "-1" is accepted but `True` or a mixed `Literal["a", 1]`
        // returns null.
        val numbers = values.map { it.toLongOrNull() }
        if (numbers.all { it != null }) {
            return TypeShape.Scalar(TypeMappings.integer() + ("enum" to numbers))
        }
        return null
    }

    /** A union of one type with or without `None`; anything wider is unresolved. */
    private fun unionShape(members: List<String>, type: String): TypeShape {
        // Members are compared to the exact text "None". `Union[int, None]` becomes Nullable(int),
        // while `int | str`, or `None` on its own, is Unknown.
        val present = members.filter { it != "None" }
        val single = present.singleOrNull() ?: return TypeShape.Unknown("Union $type needs resolution")
        return if (present.size < members.size) TypeShape.Nullable(parseType(single)) else parseType(single)
    }

    /** Splits on `|` outside of brackets and parentheses. */
    private fun splitUnion(type: String): List<String> {
        // This splits a top-level union. For `Dict[str, int | None] | None` it returns two parts,
        // because the inner `|` sits at depth 1. A type with no `|` comes back as a single part,
        // which parseType treats as "not a union".
        val parts = mutableListOf<String>()
        // Depth counts open brackets and parentheses, so only a `|` at depth 0 starts a new part.
        var depth = 0
        var start = 0
        type.forEachIndexed { index, char ->
            when (char) {
                '(', '[' -> depth++
                ')', ']' -> depth--
                '|' -> if (depth == 0) {
                    // For `int | None`, the first part "int" is added here, and start moves past
                    // the bar.
                    parts.add(type.substring(start, index).trim())
                    start = index + 1
                }
            }
        }
        // The text after the last top-level bar is always added, so a type with no bar returns as
        // a single part.
        parts.add(type.substring(start).trim())
        return parts
    }
}
