package apidoc.scan

/** The caches of the program, by the label shown for each. */
class CacheRegistry {
    private val caches = LinkedHashMap<String, ResultCache<*, *>>()

    fun register(label: String, cache: ResultCache<*, *>) {
        caches[label] = cache
    }

    /** Each registered cache's label and entry count, in registration order. */
    fun entryCounts(): Map<String, Int> = caches.mapValues { it.value.size }
}
