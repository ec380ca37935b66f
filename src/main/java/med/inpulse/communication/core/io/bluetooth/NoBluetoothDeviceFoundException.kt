/*
 * Signals that no Bluetooth device is available, optionally wrapping the underlying cause.
 */
package med.inpulse.communication.core.io.bluetooth

class NoBluetoothDeviceFoundException(cause: Throwable? = null) :
    Exception("No bluetooth device available", cause)
