package app.ixralix.android

import app.ixralix.android.sync.PairOutcome

/** Pair this device with the code the user entered. */
internal suspend fun pairWithCode(activity: MainActivity, code: String): PairOutcome =
    activity.services.pairing.pair(code)
