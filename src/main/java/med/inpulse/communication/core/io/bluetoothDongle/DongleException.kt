/*
 * Raised by prepareDongle when the dongle is null or cannot be made ready.
 */
package med.inpulse.communication.core.io.bluetoothDongle

class DongleException : Exception {
    constructor() : super("Dongle Exception")
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
