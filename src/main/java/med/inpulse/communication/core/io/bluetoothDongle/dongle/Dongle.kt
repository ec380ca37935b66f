/*
 * Declares a closed set of dongle types, each bound to one serial port and supplying readiness
 * checks, SPP connection control, device inquiry, setup and MAC lookups; close shuts that port and
 * ignores any failure.
 */
package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable

import jssc.SerialPort

import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

sealed class Dongle(val serialPort: SerialPort) {
  abstract fun isReady() : Boolean
  abstract fun stopSPPconnection(): Boolean
  abstract fun startSPPconnection(remoteAddress: RemoteAddress): Boolean
  abstract fun inquiryDevices(inquiryTimeOut: Int): Observable<RemoteAddress>
  abstract fun getRemoteDeviceMac(mac: String): String?
  abstract fun setup()
  abstract fun getDongleMac(): String?
  fun close() { try { serialPort.closePort() } catch (e: Exception) {} }
}
