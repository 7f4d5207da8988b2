package com.velrifen.helper.myfiles

import com.velrifen.helper.R

/**
 * The My Files sections in navigation order, each with its header text and icon.
 */
enum class MyFilesSection(val stringResource: Int, val imageResource: Int) {
    PRIVATES_FILES(R.string.my_files_private, R.drawable.my_files_private),
    FAVORITES(R.string.my_files_favorites, R.drawable.my_files_favorites),
    RECENT(R.string.my_files_recent, R.drawable.my_files_recent),
    MOST_ACCESSED(R.string.my_files_most_accessed, R.drawable.my_files_most_accessed),
    POPULAR(R.string.my_files_popular, R.drawable.my_files_popular),
    INFO(R.string.my_files_info, R.drawable.my_files_info)
}
