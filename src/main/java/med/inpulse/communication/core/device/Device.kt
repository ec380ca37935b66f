/*
 * A located device holds its IOOperator and DeviceInfo, and reads its type and MAC from that info;
 * subclasses replace the empty default protocol with their own.
 */
package med.inpulse.communication.core.device

import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo
import med.inpulse.communication.core.protocol.Protocol

/**
 * A located device: connect with `device.protocol.start(device.io)`.
 */
open class Device(val io: IOOperator, val deviceInfo: DeviceInfo) {
    open val protocol: Protocol = object : Protocol() {}
    val deviceType: DeviceType get() = deviceInfo.deviceType
    val macAddress: String get() = deviceInfo.macAddress
}
