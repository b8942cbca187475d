package app.ixralix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.DownloadListener

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import app.ixralix.android.download.DownloadResult
import app.ixralix.android.download.DownloadResult.Reason
import app.ixralix.android.download.SessionDownloader

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The WebView's downloads: one at a time through SessionDownloader, then open, save or share the file. */
internal class WebDownloads(private val activity: MainActivity) : DownloadListener {
    private var running = false
    // Null when the create-document screen answers a recreated activity.
    private var saving: DownloadResult.Success? = null

    private val createDocument =
        activity.registerForActivityResult(object : ActivityResultContracts.CreateDocument("application/octet-stream") {
            // The MIME type is the file's, known only at launch.
            override fun createIntent(context: Context, input: String): Intent =
                super.createIntent(context, input).setType(saving?.mimeType)
        }) { uri ->
            val file = saving
            when {
                uri == null -> activity.toast(R.string.download_save_cancelled)
                file == null -> activity.toast(R.string.download_save_failed)
                else -> activity.lifecycleScope.launch { saveDownloadAndToast(activity, uri, file) }
            }
        }

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        if (running) return activity.toast(R.string.download_busy)
        running = true
        activity.toast(R.string.download_started)
        val cookie = CookieManager.getInstance().getCookie(url) ?: ""
        val downloader = SessionDownloader(BuildConfig.IXRALIX_BASE_URL, File(activity.cacheDir, "downloads"))
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchDownload(downloader, url, cookie, userAgent.orEmpty()) }
            running = false
            when (result) {
                is DownloadResult.Success -> showReady(result)
                is DownloadResult.Failure -> activity.toast(failureMessage(result.reason))
            }
        }
    }

    private fun showReady(file: DownloadResult.Success) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file.file)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, file.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val send = Intent(Intent.ACTION_SEND).setType(file.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        AlertDialog.Builder(activity)
            .setTitle(R.string.download_ready_title)
            .setMessage(activity.getString(R.string.download_ready_message, file.displayName))
            .setPositiveButton(R.string.download_open) { _, _ -> start(view, R.string.download_no_viewer) }
            .setNeutralButton(R.string.download_save) { _, _ ->
                saving = file
                createDocument.launch(file.displayName)
            }
            .setNegativeButton(R.string.download_share) { _, _ ->
                start(Intent.createChooser(send, null), R.string.download_share_failed)
            }
            .show()
    }

    private fun start(intent: Intent, failed: Int) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            activity.toast(failed)
        }
    }

    private fun failureMessage(reason: Reason): Int = when (reason) {
        Reason.NOT_ALLOWED -> R.string.download_not_allowed
        Reason.NOT_SIGNED_IN -> R.string.download_not_signed_in
        Reason.RATE_LIMITED -> R.string.download_rate_limited
        Reason.SERVER -> R.string.download_server
        Reason.NETWORK -> R.string.download_network
        Reason.TOO_LARGE -> R.string.download_too_large
        Reason.NOT_A_FILE -> R.string.download_not_a_file
    }
}
