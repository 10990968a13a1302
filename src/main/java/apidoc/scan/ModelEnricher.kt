package apidoc.scan

import com.altatix.apidoc.ApiEndpoint

/** The description model: writes a description for endpoints from their source. */
interface ModelEnricher {
    /** Descriptions by [ApiEndpoint.id]; an endpoint the model cannot describe is left out. */
    suspend fun describe(endpoints: List<ApiEndpoint>): Map<String, String>
}
