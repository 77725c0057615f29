/*
 * Runs a chained identity check for one request ID, starting only from uploadId. Each step is an
 * enqueued Retrofit call whose callback starts the next step only on success: upload the ID front
 * image, then read the age verification result, then compare a stored face image with the same ID
 * image. Any HTTP error, empty body, transport failure or negative result leads to
 * processFailedRequest, which opens the denied screen with a reason. Passing all three steps opens
 * the success screen. Either way the host activity is finished, so each chain ends the scanning
 * screen exactly once.
 */
package ai.dorvotra.ageverification.helpers

import ai.dorvotra.ageverification.activities.VerificationDeniedResultActivity
import ai.dorvotra.ageverification.activities.VerificationSuccessResultActivity
import ai.dorvotra.ageverification.constants.ConfigConstants
import ai.dorvotra.ageverification.constants.LocalStorageKey
import ai.dorvotra.ageverification.constants.Status
import ai.dorvotra.ageverification.dtos.FaceMatchResponseDto
import ai.dorvotra.ageverification.dtos.GetAgeVerificationResponseDto
import ai.dorvotra.ageverification.dtos.UploadFrontDocResponseDto
import ai.dorvotra.ageverification.network.ApiServices.ApiService
import ai.dorvotra.ageverification.network.clients.RetroFitDorvotraClient
import ai.dorvotra.ageverification.network.responses.ApiResponse
import ai.dorvotra.ageverification.storage.LocalStorage

import android.app.Activity
import android.content.Intent

import java.util.UUID

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class IDScanningHelper(private val activity: Activity, private val requestId: String) {
    fun uploadId(imageData: ByteArray) {
        val retrofit: Retrofit = RetroFitDorvotraClient.getRetrofit(activity)
        val apiService = retrofit.create(ApiService::class.java)

        // The file name is a random UUID, so every upload gets a distinct name, and the bytes are
        // sent as image/jpeg under the form field "file".
        val imagePart = MultipartBody.Part.createFormData(
            "file",
            "${UUID.randomUUID()}.jpg",
            imageData.toRequestBody("image/jpeg".toMediaTypeOrNull())
        )

        // The request ID goes as a text/plain part so the server can tie the image to this
        // verification.
        val call =
            apiService.uploadFrontDoc(
                imagePart,
                requestId.toRequestBody("text/plain".toMediaTypeOrNull())
            )

        call.enqueue(object : Callback<ApiResponse<UploadFrontDocResponseDto>> {
            override fun onResponse(
                call: Call<ApiResponse<UploadFrontDocResponseDto>>,
                response: Response<ApiResponse<UploadFrontDocResponseDto>>
            ) {

                // This checks only the HTTP status; the body's own status and result are judged
                // later in processUploadIdRequest.
                if (response.isSuccessful) {

                    val responseBody = response.body()
                    if (responseBody != null) {
                        // The raw image bytes are passed along because the final face match step
                        // uploads them again as the ID frame.
                        processUploadIdRequest(responseBody, imageData)
                    } else {
                        processFailedRequest("Unknown response!")
                    }

                } else {

                    processFailedRequest("Unknown!")

                }
            }

            // Retrofit calls onFailure for transport-level problems such as timeouts or no
            // connection, as opposed to non-2xx replies.
            override fun onFailure(call: Call<ApiResponse<UploadFrontDocResponseDto>>, t: Throwable) {

                processFailedRequest("Network failure!")

            }
        })
    }

    private fun getAgeVerification(imageData: ByteArray) {

        val retrofit: Retrofit = RetroFitDorvotraClient.getRetrofit(activity)
        val apiService = retrofit.create(ApiService::class.java)

        val call =
            apiService.getAgeVerification(requestId)

        call.enqueue(object : Callback<ApiResponse<GetAgeVerificationResponseDto>> {
            override fun onResponse(
                call: Call<ApiResponse<GetAgeVerificationResponseDto>>,
                response: Response<ApiResponse<GetAgeVerificationResponseDto>>
            ) {

                if (response.isSuccessful) {

                    val responseBody = response.body()
                    if (responseBody != null) {
                        processAgeVerificationRequest(responseBody, imageData)
                    } else {
                        processFailedRequest("Unknown response!")
                    }

                } else {

                    processFailedRequest("Unknown!")

                }
            }

            override fun onFailure(call: Call<ApiResponse<GetAgeVerificationResponseDto>>, t: Throwable) {

                processFailedRequest("Network failure!")

            }
        })
    }

    private fun checkFaceMatch(imageData: ByteArray) {
        // This face image must have been saved under SCANNED_IMAGE before the chain reaches this
        // step; if it is absent, no request is sent and the user is denied with "Failure!".
        val faceImage = LocalStorage.getByteArray(activity, LocalStorageKey.SCANNED_IMAGE)

        if (faceImage == null) {
            processFailedRequest("Failure!")
            return
        }

        // The part names face_frame and id_frame are what tell the server which image is which.
        val faceFrame = MultipartBody.Part.createFormData(
            "face_frame",
            "${UUID.randomUUID()}.jpg",
            faceImage.toRequestBody("image/jpeg".toMediaTypeOrNull())
        )

        val idFrame = MultipartBody.Part.createFormData(
            "id_frame",
            "${UUID.randomUUID()}.jpg",
            imageData.toRequestBody("image/jpeg".toMediaTypeOrNull())
        )

        val retrofit: Retrofit = RetroFitDorvotraClient.getRetrofit(activity)
        val apiService = retrofit.create(ApiService::class.java)

        val call =
            apiService.faceMatch(
                faceFrame,
                idFrame
            )

        call.enqueue(object : Callback<ApiResponse<FaceMatchResponseDto>> {
            override fun onResponse(
                call: Call<ApiResponse<FaceMatchResponseDto>>,
                response: Response<ApiResponse<FaceMatchResponseDto>>
            ) {

                if (response.isSuccessful) {

                    val responseBody = response.body()
                    if (responseBody != null) {
                        processFaceMatchRequest(responseBody)
                    } else {
                        processFailedRequest("Unknown response!")
                    }

                } else {

                    processFailedRequest("Unknown!")

                }
            }

            override fun onFailure(call: Call<ApiResponse<FaceMatchResponseDto>>, t: Throwable) {

                processFailedRequest("Network failure!")

            }
        })
    }

    private fun processUploadIdRequest(
        response: ApiResponse<UploadFrontDocResponseDto>,
        imageData: ByteArray
    ) {
        // The chain continues only when the envelope status is true and the inner result reports
        // SUCCESS; a true status with a null result falls through to the generic message.
        if (
            response.status &&
            response.result != null &&
            response.result.status == Status.SUCCESS
        ) {
            getAgeVerification(imageData)
        } else {

            // The server's reason is passed through unchanged and may be null, which
            // processFailedRequest accepts.
            when (response.result != null) {
                true -> {
                    processFailedRequest(response.result.reason)
                }

                false -> {
                    processFailedRequest(
                        "Uploading ID failed!",
                    )
                }
            }

        }


    }

    private fun processAgeVerificationRequest(
        response: ApiResponse<GetAgeVerificationResponseDto>,
        imageData: ByteArray
    ) {
        // The comparison is strict: if MIN_AGE is N, a documented age of N is rejected and N+1
        // passes.
        if (
            response.status &&
            response.result != null &&
            response.result.isVerified &&
            response.result.documentedAge > ConfigConstants.MIN_AGE
        ) {
            checkFaceMatch(imageData)
        } else {
            processFailedRequest(
                "Age verification failed!"
            )
        }
    }


    private fun processFaceMatchRequest(
        response: ApiResponse<FaceMatchResponseDto>
    ) {
        // Both flags must match exactly: similarityStatus 1 with isSpoof 0 succeeds, while isSpoof
        // 1 or similarityStatus 0 is denied.
        when (
            response.status &&
                    response.result != null &&
                    response.result.similarityStatus == 1 &&
                    response.result.isSpoof == 0

        ) {
            true -> {
                processSuccessRequest()
            }

            false -> {
                processFailedRequest(
                    "Face could not be matched!"
                )
            }
        }
    }

    private fun processFailedRequest(reason: String?) {
        val intent = Intent(
            activity,
            VerificationDeniedResultActivity::class.java
        )
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's reply target to the denied screen, so
        // any result it sets reaches the original caller.
        intent.flags =
            Intent.FLAG_ACTIVITY_FORWARD_RESULT
        intent.putExtra("reason", reason)
        activity.startActivity(intent)
        // Finishing removes the scanning activity, so the back button does not return to it.
        activity.finish()
    }


    private fun processSuccessRequest() {
        val intent = Intent(
            activity,
            VerificationSuccessResultActivity::class.java
        )
        intent.flags =
            Intent.FLAG_ACTIVITY_FORWARD_RESULT

        // This follows the same forwarding and finish sequence as the failure path, but attaches
        // no extra.
        activity.startActivity(intent)
        activity.finish()
    }
}
