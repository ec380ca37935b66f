/*
 * Unchecked exception for a missing item; the no-argument constructor supplies a default message.
 */
package med.inpulse.communication.core.io.bluetoothDongle

class MissingItemException : RuntimeException {
    constructor() : super("Missing Item Exception")
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
