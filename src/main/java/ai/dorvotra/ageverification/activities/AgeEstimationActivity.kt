/*
 * Runs the face-based age check. The camera flow inherited from BaseCameraActivity delivers one
 * JPEG frame through onImageCaptured, which is saved locally and then uploaded as a multipart
 * request. The response decides among three exits. The success screen opens when the estimate
 * meets ConfigConstants.MIN_AGE, and the ID-scan options screen opens when the check passed but
 * the age is too low or missing. Otherwise the denied screen opens with a reason, and every exit
 * finishes this activity.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.constants.ConfigConstants
import ai.dorvotra.ageverification.constants.LocalStorageKey
import ai.dorvotra.ageverification.constants.Status
import ai.dorvotra.ageverification.dtos.GetAgeResponseDto
import ai.dorvotra.ageverification.interfaces.CameraScanListener
import ai.dorvotra.ageverification.network.ApiServices.ApiService
import ai.dorvotra.ageverification.network.clients.RetroFitDorvotraClient
import ai.dorvotra.ageverification.network.responses.ApiResponse
import ai.dorvotra.ageverification.storage.LocalStorage
import ai.dorvotra.ageverification.utils.ActivityUtil
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgeEstimationActivity : BaseCameraActivity(), CameraScanListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before super.onCreate, because the base class looks up
        // previewView and the progress loader in it and would fail on a missing view.
        setContentView(R.layout.activity_age_estmation)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        // Registers this activity as the receiver of captured frames; without it the base class
        // drops each capture.
        setActionListener(this)
        ActivityUtil.initBackButton(this)
    }

    override fun onImageCaptured(imageByteArray: ByteArray) {
        sendImageToApi(imageByteArray)
    }

    private fun sendImageToApi(imageData: ByteArray) {

        // The raw bytes are stored under SCANNED_IMAGE before the upload, so they stay available
        // to later screens whatever the response turns out to be.
        LocalStorage.setByteArray(this,LocalStorageKey.SCANNED_IMAGE , imageData)

        val retrofit = RetroFitDorvotraClient.getRetrofit(this)
        val apiService = retrofit.create(ApiService::class.java)

        val requestBody: RequestBody = RequestBody.create("image/jpeg".toMediaTypeOrNull(), imageData)
        // Sent as the form field "file" with a random UUID file name ending in ".jpg".
        val imagePart = MultipartBody.Part.createFormData("file", "${UUID.randomUUID()}.jpg", requestBody)

        val call = apiService.getAge(imagePart)

        call.enqueue(object : Callback<ApiResponse<GetAgeResponseDto>> {
            override fun onResponse(call: Call<ApiResponse<GetAgeResponseDto>>, response: Response<ApiResponse<GetAgeResponseDto>>) {
                // A successful status with a null body, an unsuccessful status and a transport
                // failure all lead to the denied screen, each with its own reason text.
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    responseBody?.let {
                        processRequest(it)
                    } ?: run {
                        processFailedRequest("Unknown!")
                    }
                } else {
                    processFailedRequest("Response was not successful!")
                }
            }
            override fun onFailure(call: Call<ApiResponse<GetAgeResponseDto>>, t: Throwable) {
                processFailedRequest("Network failure!")
            }
        })
    }

    private fun processRequest(response: ApiResponse<GetAgeResponseDto>){

        // All four conditions must hold: a true top-level status, a present result, a result
        // status equal to Status.SUCCESS, and isSpoof exactly 0; any other isSpoof value fails the
        // check.
        val isRequestSuccess = (response.status && response.result != null && response.result.status == Status.SUCCESS && response.result.isSpoof == 0)

        if(isRequestSuccess){
            val age = response.result?.age
            // A null age is treated like an underage one and routes to ID scanning rather than
            // denial; an age one below MIN_AGE goes there, while an age equal to it succeeds.
            if(age != null && age >= ConfigConstants.MIN_AGE){
                processSuccessRequest()
            } else {
                processIDScanning(response.result!!.requestId)
            }
        } else {

            // Spoofing is checked before face visibility, so a result with isSpoof 1 and
            // isFaceVisible 0 reports a spoof; a missing result keeps "Unknown!".
            var deniedReason = "Unknown!"
            response.result?.let {
                deniedReason = if(it.isSpoof == 1){
                    "Spoof detected!"
                } else if (it.isFaceVisible == 0){
                    "No face detected!"
                }  else {
                    "Unknown!"
                }
            }

            processFailedRequest(deniedReason)
        }
    }

    private fun processIDScanning(requestId: String?){
        val intent = Intent(applicationContext, ScanIdOptionsActivity::class.java)
        // The request id from the age check is passed under "REQUEST_ID" and may be null;
        // finishing keeps Back from returning to the camera screen, and the result target is
        // forwarded as on the other exits.
        intent.putExtra("REQUEST_ID", requestId)
        intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }

}
