/*
 * Carries a result as success flag and message, plus hadSuccessFlag.
 */
package pridano.interred.de.datalibrary.data

class RegisterResponse(
    val success: Boolean,
    val message: String,
    val hadSuccessFlag: Boolean
)
