package app.ixralix.android.sync

/** Hintergrund-Lese-Berechtigung als Wire-Wert. */
enum class BackgroundRead(val wire: String) {
    /**
     * The wire strings, not the constant names, are the serialized values.
     */
    GRANTED("granted"),
    NOT_GRANTED("not_granted"),

    /** Das Recht wird nicht unterstützt. */
    UNSUPPORTED("unsupported"),
}
