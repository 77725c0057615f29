/*
 * Callback receiving the captured camera image as bytes.
 */
package ai.dorvotra.ageverification.interfaces

interface CameraScanListener {
    fun onImageCaptured(imageByteArray: ByteArray)
}
