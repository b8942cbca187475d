package app.ixralix.android

import android.net.Uri

import app.ixralix.android.download.DownloadResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write the download off the main thread, then toast the outcome. */
internal suspend fun saveDownloadAndToast(
    activity: MainActivity,
    uri: Uri,
    file: DownloadResult.Success,
) {
    // Blocking file copy runs on the IO dispatcher; the toast runs back on the caller's context.
    val saved = withContext(Dispatchers.IO) { writeDownload(activity, uri, file) }
    activity.toast(if (saved) R.string.download_saved else R.string.download_save_failed)
}
