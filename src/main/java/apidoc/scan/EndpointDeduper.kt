package apidoc.scan

import com.altatix.apidoc.ApiRoute

object EndpointDeduper {
    /**
     * One route per endpoint: WebSockets left out, and routes with the same method and path
     * (path parameters compared by position, not name) merged into the one that tells most,
     * at the place of the first.
     */
    fun endpoints(routes: List<ApiRoute>): List<ApiRoute> =
        routes.filterNot { it.socket }
            .groupBy { it.method to HttpMethods.pathParamRegex.replace(it.path, "{}") }
            .values
            .map { same -> same.maxWith(compareBy({ it.description != null }, { it.parameters.size }, { -same.indexOf(it) })) }
}
