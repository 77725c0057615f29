/*
 * Data class that holds a status string and a reason string, both non-null.
 */
package ai.dorvotra.ageverification.dtos

data class UploadFrontDocResponseDto (val status : String,
                                      val reason : String)
