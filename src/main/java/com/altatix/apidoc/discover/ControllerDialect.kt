package com.altatix.apidoc.discover

/**
 * One annotation-based controller framework of Java and Kotlin: the annotations that mark a
 * controller, its path prefix, its handler methods and their parameters and response status.
 */
enum class ControllerDialect(
    val framework: String,
    /** Text that one import of a controller file contains. */
    val imports: String,
    /** Class annotations that mark a controller. */
    val controllers: Set<String>,
    /** The class annotation that holds the path prefix. */
    val prefix: String,
    /** Method annotations and the HTTP method each one maps. */
    val mappings: Map<String, String>,
    /** The mapping annotation whose HTTP methods come from its `method` argument, if the dialect has one. */
    val generic: String?,
    /** Annotation arguments that hold a path. */
    val pathKeys: List<String>,
    /** Parameter annotations and the location of the value each one binds. */
    val bindings: Map<String, String>,
    /** The annotation that sets the response status. */
    val status: String,
    /** The response type whose builder calls give the status, such as `ResponseEntity.ok(...)`. */
    val wrapper: String,
) {
    SPRING(
        framework = "spring",
        imports = "org.springframework.web.bind.annotation",
        controllers = setOf("RestController", "Controller"),
        prefix = "RequestMapping",
        mappings = mapOf(
            "GetMapping" to "GET", "PostMapping" to "POST", "PutMapping" to "PUT",
            "PatchMapping" to "PATCH", "DeleteMapping" to "DELETE",
        ),
        generic = "RequestMapping",
        pathKeys = listOf("value", "path"),
        bindings = mapOf(
            "PathVariable" to "path", "RequestParam" to "query", "RequestHeader" to "header",
            "CookieValue" to "cookie", "RequestPart" to "form", "RequestBody" to "body",
        ),
        status = "ResponseStatus",
        wrapper = "ResponseEntity",
    ),
    MICRONAUT(
        framework = "micronaut",
        imports = "io.micronaut.http.annotation",
        controllers = setOf("Controller"),
        prefix = "Controller",
        mappings = mapOf(
            "Get" to "GET", "Post" to "POST", "Put" to "PUT", "Patch" to "PATCH", "Delete" to "DELETE",
            "Head" to "HEAD", "Options" to "OPTIONS", "Trace" to "TRACE",
        ),
        generic = null,
        pathKeys = listOf("value", "uri"),
        bindings = mapOf(
            "PathVariable" to "path", "QueryValue" to "query", "Header" to "header",
            "CookieValue" to "cookie", "Part" to "form", "Body" to "body",
        ),
        status = "Status",
        wrapper = "HttpResponse",
    ),
}
