package app.ixralix.android.sync

/** Persists the plain (non-secret) run state. */
interface RunStateStore {
  /**
   * Returns a non-null RunState, so a store with nothing saved must still build one.
   */
  fun load(): RunState
  fun save(state: RunState)
}
