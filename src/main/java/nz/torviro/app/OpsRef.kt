package nz.torviro.app

/**
 * A reference to an operation: matched by name, with the id as a safety
 * margin against a different operation re-created under the same name.
 */
data class OpsRef(val name: String, val id: String, val server: String) {

    /** True if it is still the selected operation. */
    fun isCurrent(prefs: Prefs): Boolean =
        name.isEmpty() ||
            name.equals(prefs.ops, ignoreCase = true) &&
            (id.isEmpty() || prefs.opsId.isEmpty() || id == prefs.opsId)

    /** If the two refer to the same thing. An empty id matches anything:
     *  a change saved before we knew the ID matches the operation by name. */
    fun sameAs(other: OpsRef): Boolean =
        name.equals(other.name, ignoreCase = true) &&
            (id.isEmpty() || other.id.isEmpty() || id == other.id)

    /**
     * current(prefs) takes name, id and server from the selection; an empty selection gives an
     * empty name, which isCurrent always accepts as current.
     */
    companion object {
        /** The reference for the operation currently selected. */
        fun current(prefs: Prefs) = OpsRef(prefs.ops, prefs.opsId, prefs.opsServer)
    }
}
