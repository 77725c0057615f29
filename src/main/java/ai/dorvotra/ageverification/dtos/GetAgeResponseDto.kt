/*
 * Gson fills this class from a response that carries an age estimate. The keys is_face_visible,
 * is_spoof and request_id are renamed through SerializedName, and the others match by field name.
 */
package ai.dorvotra.ageverification.dtos

import com.google.gson.annotations.SerializedName

/**
 * Age, gender, race and emotion are nullable. The visibility and spoof flags are Ints, not
 * Booleans.
 */
data class GetAgeResponseDto (
	                            val age : Float?,
	                            val gender : String?,
	                            val race : String?,
	                            val emotion : String?,
	                            @SerializedName("is_face_visible") val isFaceVisible : Int,
	                            val status : String,
	                            @SerializedName("is_spoof") val isSpoof : Int,
                              @SerializedName("request_id") val requestId : String
                              )
