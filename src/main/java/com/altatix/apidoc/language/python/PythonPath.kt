package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiParameter

/** A route path in OpenAPI form (`/users/{id}`) and the path parameters its converters declare. */
data class PythonPath(val path: String, val parameters: List<ApiParameter>)
