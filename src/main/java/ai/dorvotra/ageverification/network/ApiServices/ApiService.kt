/*
 * Declares the Retrofit endpoints, with paths resolved against the client's base URL and JSON
 * replies parsed into the wrapped DTO types. uploadFrontDoc, getAgeVerification and faceMatch form
 * the ID check chain.
 */
package ai.dorvotra.ageverification.network.ApiServices

import ai.dorvotra.ageverification.dtos.FaceMatchResponseDto
import ai.dorvotra.ageverification.dtos.GetAgeResponseDto
import ai.dorvotra.ageverification.dtos.GetAgeVerificationResponseDto
import ai.dorvotra.ageverification.dtos.UploadFrontDocResponseDto
import ai.dorvotra.ageverification.network.requests.AccessTokenRequest
import ai.dorvotra.ageverification.network.responses.ApiResponse
import ai.dorvotra.ageverification.network.responses.RequestAccessTokenResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * The request object is serialized into a JSON body by the configured converter.
     */
    @POST("request-access-token")
    fun requestAccessToken(@Body request: AccessTokenRequest): Call<RequestAccessTokenResponse>

    @Multipart
    @POST("get-age")
    fun getAge(
        @Part file: MultipartBody.Part,
    ): Call<ApiResponse<GetAgeResponseDto>>

    /**
     * The unnamed file part carries its own field name and file name from createFormData;
     * request_id is added as a separate named form part.
     */
    @Multipart
    @POST("upload-front-doc")
    fun uploadFrontDoc(
        @Part file: MultipartBody.Part,
        @Part("request_id") requestId: RequestBody,
    ): Call<ApiResponse<UploadFrontDocResponseDto>>

    /**
     * The two parts go in declaration order, and each part's name comes from the caller.
     */
    @Multipart
    @POST("face-match")
    fun faceMatch(
        @Part faceFrame: MultipartBody.Part,
        @Part idFrame: MultipartBody.Part,
    ): Call<ApiResponse<FaceMatchResponseDto>>

    /**
     * The ID is sent as a URL query parameter rather than in a body.
     */
    @GET("get-age-verification")
    fun getAgeVerification(
        @Query("request_id") requestId: String,
    ): Call<ApiResponse<GetAgeVerificationResponseDto>>
}
