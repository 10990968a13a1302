package com.altatix.apidoc.language.python

/**
 * One serializer or model field: its JSON [schema] and whether it is left out of the
 * response ([writeOnly]) or of the request ([readOnly]), and whether a request must carry it.
 */
data class DrfField(
    val schema: Map<String, Any>,
    val readOnly: Boolean,
    val writeOnly: Boolean,
    val required: Boolean,
)
