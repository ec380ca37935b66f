/*
 * Exception signalling that the local Bluetooth adapter is not powered.
 */
package med.inpulse.communication.core.io.bluetooth

class LocalBluetoothDeviceTurnedOffException : Exception("The local bluetooth device is not powered")
