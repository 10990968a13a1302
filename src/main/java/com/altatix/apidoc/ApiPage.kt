package com.altatix.apidoc

/**
 * A page a framework renders at [key], its URL path. [module] is the page's file, [operation] the name of the
 * component it exports, [wrappers] the layouts around it (outermost first) and [captions] what a reader should
 * know about its path. A Remix page also has its [loader] and [action]; a Next.js page lists the ids of the
 * Server Actions its file uses.
 */
data class ApiPage(
    val key: String,
    val framework: String,
    val module: ApiEvidence,
    val operation: String? = null,
    val wrappers: List<ApiEvidence> = emptyList(),
    val captions: List<String> = emptyList(),
    val loader: ApiEvidence? = null,
    val action: ApiEvidence? = null,
    val actionIds: List<String> = emptyList(),
)

/** A Server Action (`'use server'`): its id (`file#name`), its app [pkg] and every place it is used. */
data class ApiAction(
    val id: String,
    val name: String,
    val pkg: String,
    val source: ApiEvidence,
    val uses: List<ApiActionUse> = emptyList(),
)

/** One use of a Server Action; [kind] is call, form or reference. */
data class ApiActionUse(val source: ApiEvidence, val kind: String)
