/*
 * Gson model of one search-terms page. hasMoreData reports whether a later offset returns more
 * terms.
 */
package com.velrifen.helper.sync.models

import com.google.gson.annotations.SerializedName
import com.velrifen.helper.models.SearchTerm

/**
 * One page of search terms (GET api/search-terms?offset=).
 */
data class SearchTermsResponse(val success: Boolean, val data: Data) {
    data class Data(
        @SerializedName("content_file_search_terms") val contentFileSearchTerms: List<SearchTerm>,
        @SerializedName("has_more_data") val hasMoreData: Boolean
    )
}
