/*
 * BASE_URL comes from a system property when one is set, or else from the built-in default.
 */
package ai.dorvotra.ageverification.constants

internal class NetworkConstants {
    companion object {
        /**
         * The property is read once, when this class is first loaded.
         */
        val BASE_URL = System.getProperty("ageverification.baseUrl") ?: "https://api.agecheck.example/"
    }
}
