package com.altatix.client.request

/** An API document to import: its file [name] (for the extension) and its [text]. */
data class ApiSpecImportRequest(val name: String, val text: String)
