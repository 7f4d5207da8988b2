/*
 * Result of a next-content lookup: either a resolved content file or nothing.
 */
package com.velrifen.helper.storysmarts

import com.velrifen.helper.models.ContentFile

sealed class StorySmartsNextContent {
    data class Valid(val contentFile: ContentFile) : StorySmartsNextContent()
    object NoContent : StorySmartsNextContent()
}
