package com.altatix.apidoc.language.python

import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.PythonAstScanner
import apidoc.scan.SyntaxNode

/** How FastAPI fills one parameter of a path operation or dependency function. */
internal sealed class FastApiBinding {
    /** A path, query, header or cookie parameter; [type] is the annotation as written. */
    data class Field(val name: String, val location: String, val required: Boolean, val type: String) : FastApiBinding()

    /** A request body parameter. */
    data class Body(val name: String, val type: String, val required: Boolean) : FastApiBinding()

    /** A Depends(...) or Security(...) parameter; [target] is the callable as written, null when none is given. */
    data class Dependency(val name: String, val target: String?) : FastApiBinding()

    /** A Form(...) or File(...) field, or an upload. */
    data class Form(val name: String) : FastApiBinding()

    /** A parameter whose type is neither a scalar nor a model. */
    data class Unknown(val name: String) : FastApiBinding()

    /** A parameter FastAPI fills itself, such as the Request or BackgroundTasks. */
    object Ignored : FastApiBinding()

    companion object {
        private val SUPPLIED_TYPES = setOf(
            "Request", "Response", "WebSocket", "HTTPConnection", "BackgroundTasks", "SecurityScopes",
        )
        private val FIELD_MARKERS = mapOf("Path" to "path", "Query" to "query", "Header" to "header", "Cookie" to "cookie")

        /**
         * Binds one child of a `parameters` node; null for punctuation, separators and `*args`/`**kwargs`.
         * A marker (Query(...), Depends(...), ...) is read from the default value or from `Annotated[T, marker]`;
         * without one, a path placeholder's name is a path parameter, a scalar a query parameter and a model the body.
         */
        fun bind(
            file: DiscoveryContext,
            parameter: SyntaxNode,
            pathParameters: Set<String>,
            isPrimitive: (String) -> Boolean,
            isObject: (String) -> Boolean,
        ): FastApiBinding? {
            val nameNode = when (parameter.type) {
                "identifier" -> parameter
                "typed_parameter" -> parameter.firstNamedChild()?.takeIf { it.type == "identifier" }
                "default_parameter", "typed_default_parameter" -> parameter.field("name")
                else -> null
            } ?: return null
            val name = file.sourceText(nameNode)
            if (name == "self" || name == "cls") return Ignored
            val default = parameter.field("value")
            val annotation = parameter.field("type")?.firstNamedChild()
            // Annotated[T, marker]: T is the type, and the first call among the rest is the marker.
            val annotated = annotation?.takeIf {
                it.type == "generic_type" && it.firstNamedChild()?.let(file::sourceText)?.substringAfterLast('.') == "Annotated"
            }?.childOfType("type_parameter")?.namedChildren()?.filterNot { it.isExtra }
            val type = (annotated?.firstOrNull() ?: annotation)?.let(file::sourceText) ?: "Any"
            val annotatedMarker = annotated?.drop(1)?.firstNotNullOfOrNull { markerOf(file, it.firstNamedChild()) }
            val marker = annotatedMarker ?: markerOf(file, default)
            // A marker in the default value holds the default itself; one in Annotated leaves it to `= value`.
            val required = if (annotatedMarker != null || marker == null) {
                default == null || default.type == "ellipsis"
            } else {
                val markerDefault = PythonAstScanner.findArgument(file, marker, 0, "default")
                (markerDefault == null || markerDefault.type == "ellipsis") &&
                    CallSiteParser.keywordArgument(file, marker, "default_factory") == null
            }
            if (marker != null) {
                return when (marker.name) {
                    "Depends", "Security" -> Dependency(
                        name,
                        PythonAstScanner.findArgument(file, marker, 0, "dependency")?.let(file::sourceText)
                            ?: type.takeIf { annotation != null },
                    )
                    "Body" -> Body(name, type, required)
                    "Form", "File" -> Form(name)
                    else -> Field(name, FIELD_MARKERS.getValue(marker.name), marker.name == "Path" || required, type)
                }
            }
            val baseType = type.substringBefore('[').substringAfterLast('.')
            return when {
                baseType in SUPPLIED_TYPES -> Ignored
                baseType == "UploadFile" || type.contains("UploadFile") -> Form(name)
                name in pathParameters -> Field(name, "path", true, type)
                // An unannotated parameter outside the path is a query parameter of any type.
                annotation == null || isPrimitive(type) -> Field(name, "query", required, type)
                isObject(type) -> Body(name, type, required)
                else -> Unknown(name)
            }
        }

        /** The call [node] when it is one of FastAPI's parameter markers. */
        private fun markerOf(file: DiscoveryContext, node: SyntaxNode?) =
            node?.takeIf { it.type == "call" }?.let { CallSiteParser.callSite(file, it) }
                ?.takeIf { it.name in FIELD_MARKERS || it.name in setOf("Depends", "Security", "Body", "Form", "File") }
    }
}
