package com.velrifen.helper.sync.sync

/**
 * Steps of one sync, in the order a full sync passes through them; FAILURE ends a sync early.
 */
enum class VelriFenSyncState {
    IDLE, SYNC, DOWNLOADING, SEARCH_SYNC, COMPLETED, FAILURE
}
