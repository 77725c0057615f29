/*
 * Gson fills this class from a verification response with renamed keys: is_verified becomes a
 * Boolean, predicted_age a Double, and documented_age a whole-number Int.
 */
package ai.dorvotra.ageverification.dtos

import com.google.gson.annotations.SerializedName

data class GetAgeVerificationResponseDto (@SerializedName("is_verified") val isVerified: Boolean,
                              @SerializedName("predicted_age") val predictedAge : Double,
                              @SerializedName("documented_age") val documentedAge : Int
                              )
