package com.altatix.client.response

/** A file's text and the [version] it was read at, for a later update against it. */
data class FileTextResponse(val text: String, val version: String)
