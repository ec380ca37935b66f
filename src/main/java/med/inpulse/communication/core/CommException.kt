/*
 * Exception holding a message and, optionally, the throwable that caused it.
 */
package med.inpulse.communication.core

class CommException(message: String, cause: Throwable? = null) : Exception(message, cause)
