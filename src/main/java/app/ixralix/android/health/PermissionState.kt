package app.ixralix.android.health

/** Read permission state; [wire] is its serialized value. */
enum class PermissionState(val wire: String) {
  /**
   * The wire strings are the serialized form; changing them breaks stored values.
   */
  GRANTED("granted"),
  NOT_GRANTED("not_granted"),
  UNKNOWN("unknown"),
}
