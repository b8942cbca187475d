package app.ixralix.android.web

/** The recovery UI state while the WebView is blocked by an error. */
enum class RecoveryView {
    /** No error; the recovery UI is hidden. */
    HIDDEN,

    /** An automatic retry is in progress. */
    RETRYING,

    /** The connection failed. */
    FAILED,

    /** The failed action is not repeatable and is not replayed automatically. */
    ACTION_NOT_REPEATED,
}
