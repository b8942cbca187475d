package app.ixralix.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope

import app.ixralix.android.health.Availability
import app.ixralix.android.sync.ApiResult
import app.ixralix.android.sync.CatchUpPolicy
import app.ixralix.android.sync.DeepLinkAction
import app.ixralix.android.sync.DeepLinkParser
import app.ixralix.android.sync.DeviceInfoProvider
import app.ixralix.android.sync.PairFailure
import app.ixralix.android.sync.PairOutcome
import app.ixralix.android.sync.PairingFlow
import app.ixralix.android.sync.PermissionPlanner
import app.ixralix.android.sync.SyncTrigger
import app.ixralix.android.upload.ActivityChooserHost
import app.ixralix.android.web.LoadRecoveryController
import app.ixralix.android.web.OriginPolicy
import app.ixralix.android.web.RecoveryHost
import app.ixralix.android.web.RecoveryOverlay
import app.ixralix.android.web.RecoveryPolicy
import app.ixralix.android.web.RecoveryView
import app.ixralix.android.web.WebViewConfigurator

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

/** The app's screen: the web app in a WebView, with load recovery and the ixralix deep links. */
class MainActivity : AppCompatActivity(), RecoveryHost {
    val services: IxralixServices by lazy { IxralixServices.get(this) }

    lateinit var webView: WebView
        private set
    private lateinit var recoveryOverlay: RecoveryOverlay
    private lateinit var recovery: LoadRecoveryController
    private lateinit var uploads: ActivityChooserHost
    private var defaultUserAgent = ""
    // A main-frame error is followed by onPageFinished of the error page, which is no success.
    private var mainFrameFailed = false

    private val handler = Handler(Looper.getMainLooper())
    private val retryTimer = Runnable { recovery.onRetryTimer() }
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { recovery.onNetworkRestored() }
            }
        }

    private var permissionResult: CancellableContinuation<Set<String>>? = null
    private val healthPermissions =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            permissionResult?.takeIf { it.isActive }?.resume(granted)
            permissionResult = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        defaultUserAgent = webView.settings.userAgentString.orEmpty()
        WebViewConfigurator.configure(webView.settings, userAgent())
        webView.webViewClient = PageClient()
        webView.addJavascriptInterface(WebHealthBridge(this), WebHealthBridge.NAME)
        webView.setDownloadListener(WebDownloads(this))
        uploads = ActivityChooserHost(this, services.captureFiles)
        webView.webChromeClient = ChromeClient()
        recoveryOverlay = RecoveryOverlay(this) { recovery.onUserRetry() }
        recovery = LoadRecoveryController(this, BuildConfig.IXRALIX_BASE_URL)
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(recoveryOverlay)
        })
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        val restored = RecoveryPolicy.restoreTarget(savedInstanceState?.getString(KEY_URL), BuildConfig.IXRALIX_BASE_URL)
        webView.loadUrl(restored ?: BuildConfig.IXRALIX_BASE_URL)
        if (savedInstanceState == null) handleDeepLink(intent?.dataString)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent.dataString)
    }

    override fun onStart() {
        super.onStart()
        recovery.onForeground()
    }

    override fun onResume() {
        super.onResume()
        val state = services.runState.load()
        if (state.revokedNotice) {
            services.runState.save(state.copy(revokedNotice = false))
            updateUserAgent()
            toast(R.string.connection_revoked)
        }
        val connected = services.connections.load() != null
        if (CatchUpPolicy.due(connected, state.lastSuccessAtMillis, state.lastAttemptAtMillis, System.currentTimeMillis())) {
            services.scheduler.enqueueOnce(SyncTrigger.CATCHUP)
        }
        if (connected) services.scheduler.ensurePeriodic()
    }

    override fun onStop() {
        recovery.onBackground()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_URL, webView.url)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        uploads.flow.onDestroy()
        webView.destroy()
        super.onDestroy()
    }

    fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    // ---------------- RecoveryHost ----------------

    override fun loadUrl(url: String) = webView.loadUrl(url)

    override fun cancelScheduledRetry() = handler.removeCallbacks(retryTimer)

    override fun scheduleRetry(delayMs: Long) {
        handler.postDelayed(retryTimer, delayMs)
    }

    override fun showRecovery(view: RecoveryView) = recoveryOverlay.render(view)

    private inner class ChromeClient : WebChromeClient() {
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
            uploads.flow.onShow(
                webView.url,
                BuildConfig.IXRALIX_BASE_URL,
                params.mode == FileChooserParams.MODE_OPEN,
                params.acceptTypes.toList(),
                params.isCaptureEnabled,
            ) { uris -> callback.onReceiveValue(uris?.toTypedArray()) }
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            routeLink(request.url.toString())

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            mainFrameFailed = false
            recovery.onNavigationStarted()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (!mainFrameFailed) recovery.onLoadSucceeded()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            mainFrameFailed = true
            val url = request.url.toString()
            when {
                !RecoveryPolicy.isTransientNetworkError(error.errorCode, error.description?.toString()) -> {
                    recovery.onOtherFailure()
                    toast(R.string.load_error)
                }
                RecoveryPolicy.isSafeToRepeat(url, request.method, BuildConfig.IXRALIX_BASE_URL) ->
                    recovery.onTransientFailure(url)
                else -> recovery.onUnsafeFailure()
            }
        }
    }

    /** True when the WebView must not load [url] itself. */
    internal fun routeLink(url: String): Boolean {
        if (OriginPolicy.isSameOrigin(url, BuildConfig.IXRALIX_BASE_URL)) return false
        if (DeepLinkParser.isIxralixScheme(url)) {
            handleDeepLink(url)
            return true
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.open_link_error)
        }
        return true
    }

    private fun userAgent(): String =
        WebViewConfigurator.userAgent(defaultUserAgent, BuildConfig.VERSION_NAME, services.connections.load()?.connectionId)

    private fun updateUserAgent() {
        webView.settings.userAgentString = userAgent()
    }

    /** Health Connect's permission screen; resumes with the granted set. */
    internal suspend fun requestHealthPermissions(permissions: Set<String>): Set<String> =
        suspendCancellableCoroutine { result ->
            permissionResult = result
            healthPermissions.launch(permissions)
        }

    // ---------------- deep links ----------------

    private fun handleDeepLink(url: String?) {
        when (val action = DeepLinkParser.parse(url, BuildConfig.DEEP_LINK_SCHEME)) {
            is DeepLinkAction.Pair -> startPairing(action.code)
            DeepLinkAction.Sync -> syncNow()
            DeepLinkAction.Permissions -> lifecycleScope.launch { requestPermissions() }
            DeepLinkAction.Disconnect -> lifecycleScope.launch { disconnect() }
            null -> Unit
        }
    }

    private fun startPairing(code: String) {
        if (services.connections.load() == null) {
            previewPairing(code)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.switch_title)
            .setMessage(R.string.switch_message)
            .setPositiveButton(R.string.switch_confirm) { _, _ -> previewPairing(code) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun previewPairing(code: String) {
        lifecycleScope.launch {
            when (val preview = services.pairing.preview(code)) {
                is ApiResult.Failure -> toast(pairFailureMessage(PairingFlow.failureOf(preview.kind)))
                is ApiResult.Ok ->
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.pair_title)
                        .setMessage(getString(R.string.pair_message, preview.value))
                        .setPositiveButton(R.string.pair_confirm) { _, _ -> lifecycleScope.launch { pair(code) } }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
            }
        }
    }

    private suspend fun pair(code: String) {
        val outcome = pairWithCode(this, code)
        updateUserAgent()
        when (outcome) {
            is PairOutcome.Paired -> {
                services.scheduler.ensurePeriodic()
                services.scheduler.enqueueOnce(SyncTrigger.INITIAL)
                toast(R.string.paired_toast)
            }
            is PairOutcome.Failed -> toast(pairFailureMessage(outcome.reason))
        }
    }

    private fun pairFailureMessage(reason: PairFailure): Int = when (reason) {
        PairFailure.CODE_INVALID -> R.string.pair_code_invalid
        PairFailure.RATE_LIMITED -> R.string.pair_rate_limited
        PairFailure.NETWORK -> R.string.pair_no_server
        PairFailure.OLD_CONNECTION_NOT_ENDED -> R.string.switch_old_not_ended
        PairFailure.OTHER -> R.string.pair_failed
    }

    private fun syncNow() {
        if (services.connections.load() == null) {
            toast(R.string.not_connected)
            return
        }
        services.scheduler.enqueueOnce(SyncTrigger.MANUAL)
        toast(R.string.sync_started)
    }

    private suspend fun requestPermissions() {
        val connection = services.connections.load() ?: return toast(R.string.not_connected)
        when (services.health.availability()) {
            Availability.UNAVAILABLE -> return toast(R.string.hc_unavailable)
            Availability.UPDATE_REQUIRED -> return toast(R.string.hc_update_required)
            Availability.AVAILABLE -> Unit
        }
        val config = when (val result = fetchServerConfig(this, connection, services.deviceInfo.current())) {
            is ApiResult.Ok -> result.value
            is ApiResult.Failure -> return toast(R.string.config_failed)
        }
        var granted = DeviceInfoProvider.grantedOrEmpty(services.health)
        val missing = PermissionPlanner.missing(config.enabledTypes, granted, services.health.backgroundFeatureAvailable())
        if (missing.isNotEmpty()) granted = granted + requestHealthPermissions(missing)
        if (!PermissionPlanner.typesComplete(config.enabledTypes, granted)) toast(R.string.permission_missing)
    }

    private suspend fun disconnect() {
        val clean = services.pairing.disconnect()
        services.scheduler.cancelAll()
        updateUserAgent()
        toast(if (clean) R.string.disconnected else R.string.disconnected_local_only)
    }

    private companion object {
        const val KEY_URL = "webview_url"
    }
}
