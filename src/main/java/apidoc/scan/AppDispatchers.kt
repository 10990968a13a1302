package apidoc.scan

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatchers {
    /** Parsing and scanning a workspace: CPU-bound, at most two scans at a time. */
    val Workspace: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(2)
}
