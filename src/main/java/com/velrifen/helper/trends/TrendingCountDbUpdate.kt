package com.velrifen.helper.trends

/** New trending counts of one content file; a null count was not in that trend list. */
data class TrendingCountDbUpdate(val id: String, val userCount: Int?, val appCount: Int?)
