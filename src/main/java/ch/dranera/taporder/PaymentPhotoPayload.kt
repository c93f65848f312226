/*
 * Holds one photo's kind, MIME type and Base64-encoded data.
 */
package ch.dranera.taporder

data class PaymentPhotoPayload(
    val kind: String,
    val mime: String,
    val dataBase64: String,
)
