package com.zendatra.xiaodaka

/**
 * Which media kinds the photo picker is asked to show.
 */
internal enum class PhotoPickerMediaType {
    IMAGE_ONLY,
    VIDEO_ONLY,
    IMAGE_AND_VIDEO
}
