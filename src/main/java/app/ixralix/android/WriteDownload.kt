package app.ixralix.android

import android.net.Uri

import app.ixralix.android.download.DownloadResult

/** Copy the downloaded file to the user-picked URI; true on success. */
internal fun writeDownload(
    activity: MainActivity,
    uri: Uri,
    file: DownloadResult.Success,
): Boolean = runCatching {
    // Mode "wt" truncates any existing content; a null stream counts as failure.
    activity.contentResolver.openOutputStream(uri, "wt")?.use { out ->
        file.file.inputStream().use { input -> input.copyTo(out) }
        true
    } ?: false
}.getOrDefault(false)
