package apidoc.scan

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Results by key, each filled once: callers asking for a key whose fill is still running share it.
 * The fills run in [scope]. An entry leaves after [MemoryPolicy.ttl]; beyond [MemoryPolicy.maxEntries]
 * the oldest leaves first. A failed fill is not kept.
 */
class ResultCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
) {
    private class Entry<V>(val value: Deferred<V>, val filledAt: Long)

    /** Insertion order is fill order, so the first entry is the oldest. */
    private val entries = LinkedHashMap<K, Entry<V>>()

    /** The entries held now, expired ones left out. */
    val size: Int
        get() = synchronized(entries) {
            dropExpired()
            entries.size
        }

    /** The value for [key], filled by [fill] when there is none. */
    suspend fun get(key: K, fill: suspend () -> V): V {
        val entry = synchronized(entries) {
            dropExpired()
            entries[key] ?: Entry(scope.async { fill() }, System.nanoTime()).also {
                entries[key] = it
                while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
            }
        }
        try {
            return entry.value.await()
        } catch (failure: Throwable) {
            // Only a fill that itself failed is dropped; a caller cancelled while waiting leaves it running.
            synchronized(entries) { if (entry.value.isCompleted && entries[key] === entry) entries.remove(key) }
            throw failure
        }
    }

    /** Drops every entry whose key matches [predicate]. */
    fun evict(predicate: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeIf(predicate) }
    }

    private fun dropExpired() {
        val now = System.nanoTime()
        entries.values.removeIf { now - it.filledAt >= policy.ttl.toNanos() }
    }
}
