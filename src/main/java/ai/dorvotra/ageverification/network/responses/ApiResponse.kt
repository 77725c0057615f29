/*
 * Generic envelope with a status flag, a message and an optional typed result.
 */
package ai.dorvotra.ageverification.network.responses

data class ApiResponse<T>(
    val status: Boolean,
    val message: String,
    val result: T?
)
