package com.velrifen.helper.trends.models

/** Body of the CMS trends call: the user's and the whole application's most opened files. */
data class TrendResponse(val success: Boolean, val data: TrendData) {
    data class TrendData(val userTrendItems: TrendItems, val appTrendItems: TrendItems)
    data class TrendItems(val trendItems: List<TrendItem>)
    data class TrendItem(val id: String, val count: String)
}
