/*
 * Compares two scans endpoint by endpoint and reports each endpoint as added, removed or changed.
 * Both scans are first keyed by upper-cased method and path. Head's keys decide between added and
 * changed, keys found only in base become removed, and the result is sorted at the end. For a key
 * in both scans, details compares the two endpoints field by field, and an empty list means no
 * change is reported.
 */
package apidoc.scan

import com.altatix.apidoc.ApiChange
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import java.util.Locale

object ApiDiffer {
    /**
     * The endpoints added, removed and changed from [base] to [head], by method and path, sorted
     * by path and method. An endpoint is changed when its parameters, request body, response,
     * status code or declaration differ; the details name what differs.
     */
    fun diff(base: ApiScan, head: ApiScan): List<ApiChange> {
        val before = base.endpoints.associateByKeepingFirst()
        val after = head.endpoints.associateByKeepingFirst()
        val changes = arrayListOf<ApiChange>()
        for ((key, endpoint) in after) {
            val old = before[key]
            if (old == null) {
                changes.add(ApiChange("added", key.first, key.second))
                continue
            }
            val details = details(old, endpoint)
            if (details.isNotEmpty()) changes.add(ApiChange("changed", key.first, key.second, details))
        }
        for (key in before.keys - after.keys) changes.add(ApiChange("removed", key.first, key.second))
        // Sorted by path and then by method, so ("/a", "POST") comes before ("/b", "GET").
        return changes.sortedWith(compareBy(ApiChange::path, ApiChange::method))
    }

    private fun List<ApiEndpoint>.associateByKeepingFirst(): Map<Pair<String, String>, ApiEndpoint> {
        val byKey = linkedMapOf<Pair<String, String>, ApiEndpoint>()
        // putIfAbsent keeps the first endpoint of a repeated key. Upper-casing makes "get" and
        // "GET" on /users match, but paths are compared as written, so /users/{id} against
        // /users/{userId} gives one removed and one added.
        for (endpoint in this) byKey.putIfAbsent(endpoint.method.uppercase(Locale.ROOT) to endpoint.path, endpoint)
        return byKey
    }

    private fun details(old: ApiEndpoint, new: ApiEndpoint): List<String> {
        val details = arrayListOf<String>()
        // associateBy keeps the last parameter when two share a location and name.
        val oldParameters = old.parameters.associateBy { it.location to it.name }
        val newParameters = new.parameters.associateBy { it.location to it.name }
        for ((key, parameter) in newParameters) {
            val was = oldParameters[key]
            when {
                was == null -> details.add("parameter ${key.second} (${key.first}) added")
                was.required != parameter.required || was.schema != parameter.schema ->
                    details.add("parameter ${key.second} (${key.first}) changed")
            }
        }
        for (key in oldParameters.keys - newParameters.keys) details.add("parameter ${key.second} (${key.first}) removed")
        if (old.requestBody != new.requestBody || old.requestBodyRequired != new.requestBodyRequired) details.add("request body changed")
        if (old.response != new.response || old.responseContentType != new.responseContentType) details.add("response changed")
        // A null status prints as "default", e.g. "status code default → 201".
        if (old.statusCode != new.statusCode) details.add("status code ${old.statusCode ?: "default"} → ${new.statusCode ?: "default"}")
        if (old.sourceSnippet != new.sourceSnippet) details.add("declaration changed")
        return details
    }
}
