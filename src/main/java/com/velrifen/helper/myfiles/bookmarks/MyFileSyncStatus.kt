package com.velrifen.helper.myfiles.bookmarks

import com.velrifen.helper.R

/**
 * State of the personal files upload that My Files shows.
 */
enum class MyFileSyncStatus(val textResource: Int) {
    IDLE(R.string.my_files_sync_idle),
    SYNCING(R.string.my_files_sync_syncing),
    SYNCED(R.string.my_files_sync_synced),
    FAILED(R.string.my_files_sync_failed)
}
