package com.zendatra.xiaodaka

/**
 * Which media kinds the photo picker is asked to show.
 */
internal enum class PhotoPickerMediaType {
    IMAGE_ONLY,
    VIDEO_ONLY,
    IMAGE_AND_VIDEO
}

private val PHOTO_PICKER_TYPE_PREFIXES = listOf("image/", "video/")

/**
 * The media kinds for the photo picker, or null to keep the generic chooser: when capture is
 * requested, no accept type is given, or any accept type is not an image or video MIME type.
 * An entry may hold a comma-separated list, as in accept="image/png, image/jpeg".
 */
internal fun resolvePhotoPickerMediaType(
    acceptTypes: Array<String>?,
    captureRequested: Boolean
): PhotoPickerMediaType? {
    if (captureRequested) return null
    val types = acceptTypes.orEmpty()
        .flatMap { it.split(',') }
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
    if (types.isEmpty()) return null

    val prefixes = types.map { type ->
        PHOTO_PICKER_TYPE_PREFIXES.firstOrNull { type.startsWith(it) && type.length > it.length }
            ?: return null
    }.toSet()
    return when {
        prefixes.size == 2 -> PhotoPickerMediaType.IMAGE_AND_VIDEO
        "image/" in prefixes -> PhotoPickerMediaType.IMAGE_ONLY
        else -> PhotoPickerMediaType.VIDEO_ONLY
    }
}
