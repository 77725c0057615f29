/*
 * Provides one module-internal string key, SCANNED_IMAGE, through a companion object.
 */
package ai.dorvotra.ageverification.constants

internal class LocalStorageKey {
    companion object {
        val SCANNED_IMAGE = "scanned_image"
    }
}
