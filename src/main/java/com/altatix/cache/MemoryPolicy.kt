package com.altatix.cache

import java.time.Duration

/** How much a cache keeps: at most [maxEntries] entries, each for at most [ttl] after it was filled. */
data class MemoryPolicy(val maxEntries: Long, val ttl: Duration)
