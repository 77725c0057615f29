/*
 * Holds one module-internal threshold, MIN_AGE, set to 20, in a companion object.
 */
package ai.dorvotra.ageverification.constants

internal class ConfigConstants {
    companion object {
        val MIN_AGE = 20
    }
}
