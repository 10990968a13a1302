package com.altatix.client.request

/** The operation [method] [path] of the document [sourceFile] to describe. */
data class OperationDescriptionRequest(val sourceFile: String?, val method: String, val path: String)
