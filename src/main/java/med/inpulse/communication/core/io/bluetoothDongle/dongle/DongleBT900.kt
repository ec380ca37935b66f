/*
 * Provides the dongle operations for this model by passing each call, together with the held
 * serial port, on to SMARTZ; the class keeps no state beyond that port.
 */
package med.inpulse.communication.core.io.bluetoothDongle.dongle

import jssc.SerialPort

import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

class DongleBT900(serialPort: SerialPort) : Dongle(serialPort) {
  override fun isReady() = SMARTZ.isDongleOnApplicationMode(serialPort)
  override fun stopSPPconnection() = SMARTZ.stopSPPconnection(serialPort)
  override fun startSPPconnection(remoteAddress: RemoteAddress) = SMARTZ.startSPPconnection(serialPort, remoteAddress)
  override fun inquiryDevices(inquiryTimeOut: Int)  = SMARTZ.inquiryDevices(serialPort, inquiryTimeOut)
  /**
   * The string returned here is whatever SMARTZ.getFriendlyName gives for the passed MAC.
   */
  override fun getRemoteDeviceMac(mac: String) = SMARTZ.getFriendlyName(serialPort, mac)
  override fun setup() {
    SMARTZ.setNoScanMode(serialPort)
    SMARTZ.setScanPowerLevel(serialPort, 20)
  }

  override fun getDongleMac() = SMARTZ.getLocalDevice(serialPort)
}
