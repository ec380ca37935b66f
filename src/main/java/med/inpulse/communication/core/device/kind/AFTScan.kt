/*
 * A Device kind with no members of its own, keeping the empty default protocol.
 */
package med.inpulse.communication.core.device.kind

import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo

class AFTScan(io: IOOperator, deviceInfo: DeviceInfo) : Device(io, deviceInfo)
