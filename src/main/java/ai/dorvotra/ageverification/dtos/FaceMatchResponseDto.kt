/*
 * Gson maps the snake_case JSON keys onto these fields. The similarity status and spoof flag are
 * Ints, and the score is a Double.
 */
package ai.dorvotra.ageverification.dtos

import com.google.gson.annotations.SerializedName

data class FaceMatchResponseDto (@SerializedName("similarity_status") val similarityStatus : Int,
                                 @SerializedName("similarity_score") val similarityScore : Double,
                                 @SerializedName("is_spoof") val isSpoof : Int)
