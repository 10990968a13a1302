package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import java.util.Locale

/** OpenAPI 3.1 documents as maps: built from a scan, read from JSON or YAML text, written as either. */
object OpenApiJson {
    internal val json: ObjectMapper = JsonMapper.builder().build()

    private val yaml: ObjectMapper = YAMLMapper.builder()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
        .build()

    /** Parameter locations that OpenAPI lists as parameters; body and form fields go to the request body. */
    private val parameterLocations = setOf("path", "query", "header", "cookie")

    /**
     * The document of [scan]'s endpoints, paths sorted, methods in [HttpMethods] order. The first
     * endpoint of a method and path wins; methods OpenAPI has no field for are left out. Object
     * schemas with a title are kept once under components/schemas and referenced.
     */
    fun build(title: String, version: String, scan: ApiScan): Map<String, Any?> {
        val schemas = linkedMapOf<String, Any?>()
        val operationIds = hashSetOf<String>()
        val paths = linkedMapOf<String, MutableMap<String, Any?>>()
        val methodOrder = HttpMethods.methodNames.toList()
        val endpoints = scan.endpoints.filter { it.method.lowercase(Locale.ROOT) in HttpMethods.methodNames }
            .sortedWith(compareBy({ it.path }, { methodOrder.indexOf(it.method.lowercase(Locale.ROOT)) }))
        for (endpoint in endpoints) {
            val item = paths.getOrPut(endpoint.path) { linkedMapOf() }
            val method = endpoint.method.lowercase(Locale.ROOT)
            if (method !in item) item[method] = operation(endpoint, operationIds, schemas)
        }
        val document = linkedMapOf<String, Any?>(
            "openapi" to "3.1.0",
            "info" to linkedMapOf("title" to title, "version" to version),
            "paths" to paths,
        )
        if (schemas.isNotEmpty()) document["components"] = linkedMapOf("schemas" to schemas)
        return document
    }

    private fun operation(endpoint: ApiEndpoint, operationIds: MutableSet<String>, schemas: MutableMap<String, Any?>): Map<String, Any?> {
        val operation = linkedMapOf<String, Any?>()
        val method = endpoint.method.lowercase(Locale.ROOT)
        // Operation ids are unique in a document: a repeated name gets a number.
        val baseId = endpoint.name?.takeIf { it.isNotBlank() }
            ?: (method + endpoint.path.split(Regex("[^A-Za-z0-9]+")).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) })
        var operationId = baseId
        var n = 2
        while (!operationIds.add(operationId)) operationId = "$baseId${n++}"
        operation["operationId"] = operationId
        endpoint.summary?.let { operation["summary"] = it }
        endpoint.description?.let { operation["description"] = it }
        if (endpoint.tags.isNotEmpty()) operation["tags"] = endpoint.tags
        val parameters = endpoint.parameters.filter { it.location in parameterLocations }.map { parameter(it, schemas) }.toMutableList()
        // Every {name} of the path is a required path parameter, declared or not.
        for (name in HttpMethods.pathParamRegex.findAll(endpoint.path).map { it.groupValues[1] }) {
            if (parameters.none { it["in"] == "path" && it["name"] == name }) {
                parameters.add(parameter(ApiParameter(name, "path", true), schemas))
            }
        }
        if (parameters.isNotEmpty()) operation["parameters"] = parameters
        requestBody(endpoint, schemas)?.let { operation["requestBody"] = it }
        val response = linkedMapOf<String, Any?>("description" to "Response")
        if (endpoint.response != null || endpoint.responseContentType != null) {
            val media = linkedMapOf<String, Any?>()
            endpoint.response?.let { media["schema"] = lift(it, schemas) }
            response["content"] = linkedMapOf((endpoint.responseContentType ?: "application/json") to media)
        }
        operation["responses"] = linkedMapOf((endpoint.statusCode ?: "200") to response)
        val source = endpoint.functionSource ?: endpoint.source
        operation["x-source"] = linkedMapOf("file" to source.file, "startLine" to source.startLine, "endLine" to source.endLine)
        return operation
    }

    private fun parameter(parameter: ApiParameter, schemas: MutableMap<String, Any?>): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>("name" to parameter.name, "in" to parameter.location)
        parameter.description?.let { result["description"] = it }
        // OpenAPI requires path parameters to be required.
        if (parameter.required || parameter.location == "path") result["required"] = true
        result["schema"] = parameter.schema?.let { lift(it, schemas) } ?: TypeMappings.string()
        return result
    }

    /** The declared body schema, or an object of the body and form fields; `null` when there is neither. */
    private fun requestBody(endpoint: ApiEndpoint, schemas: MutableMap<String, Any?>): Map<String, Any?>? {
        val fields = endpoint.parameters.filter { it.location == "body" || it.location == "form" }
        val schema = endpoint.requestBody?.let { lift(it, schemas) } ?: if (fields.isEmpty()) return null else {
            val properties = fields.associate { it.name to (it.schema?.let { s -> lift(s, schemas) } ?: mapOf<String, Any?>()) }
            val required = fields.filter { it.required }.map { it.name }
            linkedMapOf("type" to "object", "properties" to properties).also { if (required.isNotEmpty()) it["required"] = required }
        }
        val contentType = if (endpoint.requestBody == null && fields.all { it.location == "form" }) "application/x-www-form-urlencoded" else "application/json"
        val body = linkedMapOf<String, Any?>("content" to linkedMapOf(contentType to linkedMapOf("schema" to schema)))
        (endpoint.requestBodyRequired ?: fields.any { it.required }.takeIf { it })?.let { body["required"] = it }
        return body
    }

    /** [schema] with each titled object schema in it moved to [schemas] and referenced. */
    private fun lift(schema: Map<String, Any?>, schemas: MutableMap<String, Any?>): Map<String, Any?> {
        val lifted = schema.mapValues { (_, value) -> liftValue(value, schemas) }
        val title = schema["title"] as? String ?: return lifted
        if (schema["type"] != "object" && "properties" !in schema) return lifted
        schemas.putIfAbsent(title, lifted)
        return mapOf("\$ref" to "#/components/schemas/$title")
    }

    private fun liftValue(value: Any?, schemas: MutableMap<String, Any?>): Any? = when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") lift(value as Map<String, Any?>, schemas)
        is List<*> -> value.map { liftValue(it, schemas) }
        else -> value
    }

    /** The document in [text], JSON or YAML, keys in their order; 422 when it is neither or not an object. */
    fun parse(text: String): Map<String, Any?> {
        val mapper = if (text.trimStart().startsWith("{")) json else yaml
        val value = try {
            mapper.readValue(text, Any::class.java)
        } catch (failure: JacksonException) {
            throw ApiException(422, "The API document is not valid JSON or YAML: ${failure.originalMessage.take(160)}")
        }
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: throw ApiException(422, "The API document is not a JSON or YAML object.")
    }

    /** [document] as `json` (indented) or `yaml` text. */
    fun encode(document: Map<String, Any?>, format: String): String = when (format) {
        "json" -> json.writerWithDefaultPrettyPrinter().writeValueAsString(document) + "\n"
        "yaml" -> yaml.writeValueAsString(document)
        else -> throw ApiException(400, "API document format must be json or yaml.")
    }
}
