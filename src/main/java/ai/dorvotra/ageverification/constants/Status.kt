/*
 * Module-internal status strings; the two success values differ only in letter case.
 */
package ai.dorvotra.ageverification.constants

internal class Status {
    companion object {
        val FAILURE = "FAILURE"
        val SUCCESS = "SUCCESS"
        val LOWER_CASE_SUCCESS = "success"
    }
}
