package app.ixralix.android

import app.ixralix.android.download.DownloadResult
import app.ixralix.android.download.SessionDownloader

/** Run one download through the collaborator. */
internal fun fetchDownload(
    downloader: SessionDownloader,
    url: String,
    cookie: String,
    userAgent: String,
): DownloadResult = downloader.download(url, cookie, userAgent)
