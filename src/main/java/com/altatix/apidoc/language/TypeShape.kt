package com.altatix.apidoc.language

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.schema.PropertyNaming

/** A type as written in source, read by a language plugin; the project tree turns it into a JSON schema. */
sealed class TypeShape {
    /** A type whose JSON [schema] is known outright. */
    data class Scalar(val schema: Map<String, Any?>) : TypeShape()

    data class Nullable(val shape: TypeShape) : TypeShape()

    data class Array(val items: TypeShape) : TypeShape()

    /** An object keyed by strings, each value of [values]' shape. */
    data class Dictionary(val values: TypeShape) : TypeShape()

    /** A type named by [name], found among the project's declarations, with its type [arguments]. */
    data class Named(val name: String, val arguments: List<TypeShape> = emptyList()) : TypeShape()

    /** A type that cannot be read, and why. */
    data class Unknown(val reason: String) : TypeShape()
}

/** One serialized field of a declaration; [renamed] when its [name] is set explicitly, so no naming strategy applies. */
data class TypeField(
    val name: String,
    val shape: TypeShape,
    val required: Boolean,
    val renamed: Boolean = false,
    val facts: Map<String, Any?> = emptyMap(),
)

/**
 * A class, record, struct, interface or enum declared in a source file. [platform] is the language family it
 * serializes in; [issue] says what part of it needs review; [enumValues] are an enum's serialized values.
 */
data class TypeDeclaration(
    val name: String,
    val platform: String,
    val evidence: ApiEvidence,
    val fields: List<TypeField>,
    val issue: String? = null,
    val typeParameters: List<String> = emptyList(),
    val enumValues: List<String>? = null,
    val supertypes: List<String> = emptyList(),
    val typeArguments: Map<String, List<TypeShape>> = emptyMap(),
    val namingOverride: PropertyNaming? = null,
)
