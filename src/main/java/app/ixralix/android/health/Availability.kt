package app.ixralix.android.health

/** Whether Health Connect can be used on this device, and its wire name. */
enum class Availability(val wire: String) {
    /**
     * The wire string, not the constant name, is the serialized form.
     */
    AVAILABLE("available"),
    UNAVAILABLE("unavailable"),
    UPDATE_REQUIRED("update_required"),
}
