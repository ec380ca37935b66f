/*
 * Opens and closes a Bluetooth link to one remote address through a serial dongle, using the
 * dongle's serial port for the inherited USB serial I/O. open first requires the dongle to be
 * ready or stoppable. On a DongleWT11 it then lists existing connections, reconnects the one
 * matching the target and drops the rest. If nothing was reconnected, it falls back to
 * startSPPconnection. The outcome is stored in the inherited opened flag, and open and close are
 * synchronized on the operator so they never interleave.
 */
package med.inpulse.communication.core.io.bluetoothDongle

import jssc.SerialPortException
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.io.bluetoothDongle.dongle.Dongle
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleWT11
import med.inpulse.communication.core.io.bluetoothDongle.dongle.IWRAP
import med.inpulse.communication.core.io.usbserial.DesktopUsbSerialOperator
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import med.inpulse.communication.core.log.libcommLogger
import vet.inpulse.shared.general.log.LogLevel

class DesktopBluetoothDongleOperator(
    private val dongle: Dongle,
    private val remoteAddress: RemoteAddress
) : DesktopUsbSerialOperator(serialPort = dongle.serialPort) {

    private val tag = this.javaClass.simpleName

    @Synchronized
    override fun open(): Boolean {
        // Stays false if a SerialPortException aborts the attempt. Other exceptions propagate
        // before the opened flag is updated.
        var opened: Boolean
        var isDeviceConnected = false
        try {
            opened = when {
                // Short-circuits: stopSPPconnection is tried only when the dongle is not already
                // ready. If both are false, open returns false without touching any connection.
                dongle.isReady() || dongle.stopSPPconnection() -> {
                    if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
                        libcommLogger.logger.log(
                            LogLevel.DEBUG,
                            tag,
                            message = "open(): Dongle is ready (command mode)"
                        )
                    }
                    // Blocks the calling thread, and with it the operator lock, for 100 ms before
                    // the dongle is queried.
                    Thread.sleep(100)
                    if (dongle is DongleWT11) {
                        // Keys are later passed to reconnect and disconnectDevice, and values are
                        // compared with the target MAC address.
                        val listDevices = IWRAP.listConnectedDevices(serialPort)
                        Thread.sleep(400)
                        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
                            libcommLogger.logger.log(
                                LogLevel.DEBUG,
                                tag,
                                message = "open(): devices were listed: $listDevices"
                            )
                        }
                        if (listDevices.isNotEmpty()) {
                            // Reconnect the target device and drop every other connection
                            for ((key, value) in listDevices) {
                                // The comparison ignores case. For example, entries {1: aa:bb..,
                                // 2: cc:dd..} with target AA:BB.. reconnect key 1 and disconnect
                                // key 2. If several entries match, the last reconnect result wins.
                                if (value.equals(remoteAddress.macAddress, true)) {
                                    isDeviceConnected = IWRAP.reconnect(serialPort, key)
                                    if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
                                        libcommLogger.logger.log(
                                            LogLevel.DEBUG,
                                            tag,
                                            message = "open(): device was RECONNECTED? $isDeviceConnected"
                                        )
                                    }
                                } else {
                                    IWRAP.disconnectDevice(serialPort, key)
                                }
                            }
                        }
                    }
                    // Also reached for non-WT11 dongles, for an empty connection list and after a
                    // failed reconnect.
                    if (!isDeviceConnected) {
                        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
                            libcommLogger.logger.log(
                                LogLevel.DEBUG,
                                tag,
                                message = "open(): calling startSPPConnection() from dongle"
                            )
                        }
                        isDeviceConnected = dongle.startSPPconnection(remoteAddress)
                    }
                    if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
                        libcommLogger.logger.log(
                            LogLevel.DEBUG,
                            tag,
                            message = "open(): Device was connected? $isDeviceConnected"
                        )
                    }

                    isDeviceConnected
                }
                else -> false
            }
        } catch (ex: SerialPortException) {
            opened = false
            if (libcommLogger.logger.level <= LogLevel.ERROR.value) {
                libcommLogger.logger.log(
                    LogLevel.ERROR,
                    tag,
                    ex,
                    message = "Fail to open serial connection with USB Dongle."
                )
            }
        }

        // Written on every path that finishes without an uncaught exception, failures included, so
        // a failed open leaves no earlier true behind.
        this.opened.set(opened)
        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
            libcommLogger.logger.log(
                LogLevel.DEBUG,
                tag,
                message = "open(): Finishing method: BluetoothOperator was opened? $opened"
            )
        }
        return opened
    }

    @Synchronized
    override fun close() {
        // Remains true when the serial port is not open, since there is then nothing to stop.
        var closed = true
        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
            libcommLogger.logger.log(
                LogLevel.DEBUG,
                tag,
                message = "close(): closing BT serial operator"
            )
        }
        // Cleared before the connection is stopped, so the operator reports closed even if
        // stopping fails or throws.
        this.opened.set(false)
        if (this.serialPort.isOpened) {
            try {
                // Any exception here is caught and logged, so this step never throws. The result
                // is only logged, not returned.
                closed = dongle.isReady() || dongle.stopSPPconnection()
            } catch (ex: Exception) {
                closed = false
                if (libcommLogger.logger.level <= LogLevel.ERROR.value) {
                    libcommLogger.logger.log(
                        LogLevel.ERROR,
                        tag,
                        ex,
                        message = "close(): Fail to close serial connection on BT Serial Operator due to ${ex.message}"
                    )
                }
            }
        }
        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
            libcommLogger.logger.log(
                LogLevel.DEBUG,
                tag,
                message = "close(): final message. Closed? $closed"
            )
        }
    }

    /**
     * Reported as Bluetooth, although the I/O runs over the inherited serial operator.
     */
    override fun getInterface(): IOOperator.Interface {
        return IOOperator.Interface.BLUETOOTH
    }
}
