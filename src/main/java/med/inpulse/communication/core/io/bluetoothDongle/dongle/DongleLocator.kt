/*
 * Finds serial Bluetooth dongles by probing each candidate USB serial port and emitting a ready
 * Dongle for each port that answers. For each port name, locateDongles builds a SerialPort and
 * lets prepareDongle try IWRAP and SMARTZ probes at two baud rates. On a match it runs setup
 * before emitting the dongle. A matched port stays open and passes to its Dongle; a port whose
 * probe throws is force-closed, and a port with no match is closed inside prepareDongle.
 */
package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import jssc.SerialPortException
import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.io.bluetoothDongle.DongleException
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.util.USBDetectorHelper
import vet.inpulse.shared.general.log.LogLevel

/**
 * A dongle locator object
 */
class DongleLocator {

    /**
     * Private log tag
     */
    private val tag: String = javaClass.simpleName

    /**
     * Lookup for the valid dongles installed.
     */
    fun locateDongles(): Observable<Dongle> = Observable.create<Dongle> { subscriber ->
        val possiblePortNames: Set<String> = searchForPossibleSerialPorts()
        // Ports are handled one at a time, and a failure on one does not stop the loop; e.g. with
        // two ports where the first throws and the second matches, the stream emits one dongle and
        // then completes.
        for (portName in possiblePortNames) {
            val serialPort = SerialPort(portName)
            try {
                val t0: Long = System.currentTimeMillis()
                val dongle: Dongle? = prepareDongle(serialPort)
                if (libcommLogger.logger.level <= LogLevel.INFO.value) {
                    libcommLogger.logger.log(LogLevel.INFO, tag, null, "found dongle on port $portName: $dongle. Time to find: ${System.currentTimeMillis() - t0} ms")
                }
                if (dongle != null) {
                    dongle.setup()
                    // The port is left open here, because the emitted Dongle keeps using it.
                    subscriber.onNext(dongle)
                }
            } catch (ex: Exception) {
                if (libcommLogger.logger.level <= LogLevel.WARNING.value)
                    libcommLogger.logger.log(LogLevel.WARNING, tag, ex, "Fail to prepare dongle on $portName due to ${ex.message}")
                // Closes the port whichever step threw, so a half-probed port is not left open.
                forceToCloseSerialPort(serialPort)
            }

        }
        subscriber.onComplete()
    }.doOnDispose {
        if (libcommLogger.logger.level <= LogLevel.INFO.value) {
            libcommLogger.logger.log(LogLevel.INFO, tag, null, "locateDevices() - Unsubscribing")
        }
    }

    /**
     * Try to find the right dongle
     */
    private fun prepareDongle(port: SerialPort): Dongle? {
        // 921600 is tried first, where a WT11 ready for IWRAP commands or a BT900 already in
        // application mode answers.
        openAndConfigureSerialPort(port, 921600)
        if (IWRAP.isDongleReady(port))
            return DongleWT11(port)

        if (SMARTZ.isDongleOnApplicationMode(port)) {
            return DongleBT900(port)
        }
        // Closing first makes the next call reopen the port instead of only changing its baud
        // rate.
        port.closePort()

        // Retry at 115200 to detect a dongle still in interactive mode
        openAndConfigureSerialPort(port, 115200)
        if (SMARTZ.isDongleOnInteractiveMode(port)) {
            SMARTZ.putDongleToApplicationMode(port)
            port.closePort()

            openAndConfigureSerialPort(port, 921600)
            if (SMARTZ.isDongleOnApplicationMode(port)) {
                return DongleBT900(port)
            }
        } else {
            port.closePort()
            openAndConfigureSerialPort(port, 921600)
        }

        // Both branches above leave the port open at 921600; as a last probe, stopping an active
        // SPP link is tried with SMARTZ, then with IWRAP.
        if (SMARTZ.stopSPPconnection(port)) {
            return DongleBT900(port)
        }

        if (IWRAP.stopSPPconnection(port)) {
            return DongleWT11(port)
        }

        port.closePort()
        return null
    }

    /**
     * Open the serial port and configures its parameters
     */
    fun openAndConfigureSerialPort(port: SerialPort, baud: Int) {
        // Opens the port
        if (libcommLogger.logger.level <= LogLevel.DEBUG.value) {
            libcommLogger.logger.log(LogLevel.DEBUG, tag, null, "openAndConfigSerialPort -> port.opened before? ${port.isOpened}")
        }
        // An already open port is kept open and only reconfigured; a port that fails to open
        // raises DongleException, which locateDongles catches and logs.
        if (!port.isOpened && !port.openPort()) {
            throw DongleException("Failed to open/configure the serial port $port")
        }

        port.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)
        port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN or SerialPort.FLOWCONTROL_RTSCTS_OUT)
    }

    /**
     * Generate the set of possible serial ports.
     */
    private fun searchForPossibleSerialPorts(): Set<String> = USBDetectorHelper.findUsbSerialDevices(listOf(DeviceType.BLUETOOTH_DONGLE))

    /**
     * Try to close a opened serial port
     */
    private fun forceToCloseSerialPort(port: SerialPort?) {
        try {
            port?.closePort()
        } catch (ex: SerialPortException) {
            if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                libcommLogger.logger.log(LogLevel.WARNING, tag, ex, "Failure while closing serial port: ${ex.message}")
            }
        }
    }
}
