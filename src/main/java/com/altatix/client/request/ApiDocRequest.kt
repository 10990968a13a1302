package com.altatix.client.request

/** A draft request; [sourceFile] names an existing document to validate instead of extracting. */
data class ApiDocRequest(
    val title: String = "API",
    val version: String = "1.0.0",
    val sourceFile: String? = null,
    /** Whether the description model describes each extracted endpoint. */
    val enrich: Boolean = false,
)
