/*
 * Three run outcomes, each paired with its lowercase wire string.
 */
package app.ixralix.android.sync

enum class RunStatus(val wire: String) {
  OK("ok"),
  PARTIAL("partial"),
  FAILED("failed"),
}
