package apidoc.scan

/** Path patterns of files that declare routes by where they stand. */
object PatternCatalog {
    /** Route modules of the file-based routers: Next.js, Nuxt, SvelteKit and Remix. */
    val routeLike = Regex(
        """(?:^|/)(?:route\.[cm]?[jt]sx?$|pages/api/|\+server\.[jt]s$|\+page\.server\.[jt]s$|server/(?:api|routes)/|app/routes/)""",
    )
}
