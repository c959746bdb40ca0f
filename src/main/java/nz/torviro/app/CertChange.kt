package nz.torviro.app

/**
 * A Local Server that presents a different certificate than the one remembered for it:
 * the old and the new fingerprint, for the user to decide whether the new one is good.
 */
data class CertChange(
    val pinKey: String,
    val name: String,
    val oldFp: String,
    val newFp: String
)
