/*
 * Holds the identity a device reports: MAC address, firmware and protocol versions, and
 * DeviceType.
 */
package med.inpulse.communication.core.locator

import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.protocol.packet.protobuf.MyInfo

data class DeviceInfo(
    val macAddress: String,
    val firmwareVersion: Int,
    val protocolVersion: Int,
    val deviceType: DeviceType
) {
    companion object {
        /**
         * Copies each field from a MyInfo message; the device type is narrowed to a byte before
         * DeviceType looks it up.
         */
        fun fromMyInfo(myInfo: MyInfo) = DeviceInfo(
            macAddress = myInfo.macAddress,
            firmwareVersion = myInfo.firmwareVersion,
            protocolVersion = myInfo.protocolVersion,
            deviceType = DeviceType.getDeviceTypeFromByte(myInfo.deviceType.toByte())
        )
    }
}
