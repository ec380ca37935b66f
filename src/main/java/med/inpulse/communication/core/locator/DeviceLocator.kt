package med.inpulse.communication.core.locator

import io.reactivex.Maybe
import io.reactivex.Observable
import med.inpulse.communication.core.CommException
import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.device.kind.AFTScan
import med.inpulse.communication.core.device.kind.ecg.Agile
import med.inpulse.communication.core.device.kind.ecg.InCardio
import med.inpulse.communication.core.device.kind.ecg.InCardioCS
import med.inpulse.communication.core.device.kind.monitor.InMonitorBasic
import med.inpulse.communication.core.device.kind.monitor.InMonitorPlus
import med.inpulse.communication.core.device.kind.others.BpScan
import med.inpulse.communication.core.device.start
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import med.inpulse.communication.core.protocol.Protocol
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.MyInfo
import med.inpulse.communication.core.protocol.types.monitor.monitor_plus.MonitorPlusProtocol

abstract class DeviceLocator {

	/**
	 * The default is every type, so with no filter set, locating covers all of them and the
	 * InCardio fallback is on.
	 */
	private val deviceTypes: MutableList<DeviceType> = DeviceType.values().toMutableList()

	/**
	 * Set an optional filter to only locate certain [DeviceType]s.
	 * @param deviceTypes The list of device types to locate.
	 */
	fun setDeviceTypesToLocate(deviceTypes: List<DeviceType>): DeviceLocator {
		this.deviceTypes.clear()
		this.deviceTypes.addAll(deviceTypes)
		return this
	}

	fun setDeviceTypesToLocate(vararg deviceTypes: DeviceType): DeviceLocator {
		return setDeviceTypesToLocate(deviceTypes.asList())
	}

	/**
	 * Locates devices and emits them as they are found.
	 * @return An Observable that emits devices as they are found.
	 */
	abstract fun locateDevices(): Observable<Device>

	/**
	 * This returns the backing list itself, so a later setDeviceTypesToLocate changes what a
	 * caller already holds.
	 */
	protected fun getDeviceTypes(): List<DeviceType> {
		return deviceTypes
	}


/****************************************
 *
 *         BUILDING DEVICE
 *
 ****************************************/

	/**
	 * Reads the [DeviceInfo] from the device behind [io] and builds a [Device] from it.
	 * @param remoteAddress The address of the device, used to pick the protocol to talk with.
	 * @return A Maybe with the built device
	 */
	protected fun getDevice(
		io: IOOperator,
		remoteAddress: RemoteAddress? = null
	): Maybe<Device> {
		// A missing address or MAC falls back to the generic protocol.
		val isMonitorPlus = remoteAddress?.macAddress?.isMonitorPlus() ?: false
		return getDeviceInfo(io, isMonitorPlus).map { buildDevice(io, it) }
	}

	fun buildDevice(operator: IOOperator, deviceInfo: DeviceInfo): Device {
		// Used as an expression, this when must cover every DeviceType, so a new type needs its
		// own branch.
		return when (deviceInfo.deviceType) {
			DeviceType.AGILE -> Agile(operator, deviceInfo)
			DeviceType.INCARDIO -> InCardio(operator, deviceInfo)
			DeviceType.AFTSCAN -> AFTScan(operator, deviceInfo)
			DeviceType.INCARDIO_CS -> InCardioCS(operator, deviceInfo)
			DeviceType.INMONITOR_PLUS -> InMonitorPlus(operator, deviceInfo)
			DeviceType.INMONITOR_BASIC -> InMonitorBasic(operator, deviceInfo)
			DeviceType.BPSCAN -> BpScan(operator, deviceInfo)
			DeviceType.UNKNOWN,
			DeviceType.BLUETOOTH_DONGLE ->
				throw CommException("Cannot build device with type ${deviceInfo.deviceType}")
		}
	}

	/**
	 * The vendor patterns are joined in list order into one string, so the address must contain
	 * that whole joined string as one run.
	 */
	private fun String.isMonitorPlus(): Boolean =
		this.contains(DeviceType.INMONITOR_PLUS.macPatternVendorList.fold("") { acc, s ->
			acc + s
		})

	/**
	 * Asks the device for its info with GET_INFO. When InCardio devices are being located,
	 * a failure falls back to [getLegacyDeviceInfo].
	 * @return A maybe with the device [DeviceInfo] emitted, if not returns error
	 */
	private fun getDeviceInfo(io: IOOperator, isMonitorPlus: Boolean): Maybe<DeviceInfo> {
		val protocol: Protocol = when (isMonitorPlus) {
			true -> MonitorPlusProtocol()
			else -> object : Protocol() {}
		}
		return protocol.start(io)
			.flatMapMaybe { isListening ->
				if (!isListening) {
					// start emits false when the IO cannot be opened, and that is turned into an
					// error here.
					return@flatMapMaybe Maybe.error<DeviceInfo>(CommException("could not open IO on locator"))
				}
				val deviceSupportsGetInfo = protocol
					.sendAndGetResponse(Protocol.GET_INFO, Protocol.MY_INFO, 250, 10)
					.map { response ->
						if (isMonitorPlus) {
							// The payload must be a ProtobufPayload carrying MyInfo, or the cast
							// throws inside map and the Maybe errors.
							DeviceInfo.fromMyInfo((response.payload as ProtobufPayload).message as MyInfo)
						} else {
							unpackDeviceInfo(response)
						}
					}
				// The legacy fallback is used only when INCARDIO is in the filter; otherwise a
				// failed GET_INFO leaves the Maybe in error.
				if (getDeviceTypes().contains(DeviceType.INCARDIO))
					deviceSupportsGetInfo.onErrorResumeNext(getLegacyDeviceInfo(io, protocol))
				else
					deviceSupportsGetInfo
			}
			.firstElement()
	}

	/**
	 * Gets the device info through the legacy connect, MAC and version commands.
	 * @return The [DeviceInfo] instance if any info
	 * can be extracted from these messages.
	 */
	internal fun getLegacyDeviceInfo(
		io: IOOperator,
		protocol: Protocol
	): Maybe<DeviceInfo> {
		val connectionCommand: Byte = when {
			// Bluetooth links use a different connect command; both expect a reply with command
			// 18.
			io.getInterface() == IOOperator.Interface.BLUETOOTH -> 0x11.toByte()
			else -> 0x10.toByte()
		}
		// Three exchanges run in order: connect gives the protocol version, then the MAC, then
		// 0xA1/0xA2 gives the type and firmware. If any exchange completes empty, the result is
		// empty, and any error becomes the one CommException below.
		return protocol.sendAndGetResponse(
			Packet(connectionCommand, null),
			{ it.command == 18.toByte() },
			400,
			6
		).map { (_, payload) ->
			DeviceInfo(
				macAddress = "UNKNOWN",
				firmwareVersion = 0,
				protocolVersion = (payload as CommandArgumentData).bytes[0].toInt(),
				deviceType = DeviceType.UNKNOWN
			)
		}.flatMap { deviceInfo ->
			protocol.sendAndGetResponse(
				Packet(Protocol.ASK_MAC),
				{ it.command == Protocol.MY_MAC },
				400,
				6)
				.map { deviceInfo.copy(macAddress = it.commandArgumentPayload.asString) }
		}.flatMap { deviceInfo ->
			protocol.sendAndGetResponse(
				Packet(0xA1.toByte()),
				{ it.command == 0xA2.toByte() },
				400,
				6)
			.map { packet ->
				packet.commandArgumentPayload.bytes.let {
					// Firmware is masked to stay unsigned, so byte 0xC8 reads as 200, not -56.
					deviceInfo.copy(
						firmwareVersion = it[2].toInt() and 0xff,
						deviceType = DeviceType.getDeviceTypeFromByte(it[1])
					)
				}
			}
		}.onErrorResumeNext(
			Maybe.error<DeviceInfo>(CommException("Could not get all necessary info from device to extract DeviceInfo"))
		)
	}

	/**
	 * Unpack a MY_INFO response packet into a DeviceInfo object
	 * Format to unpack: 1 byte Protocol Version, 1 byte device type, 1 byte firmware version, then device mac address
	 */
	internal fun unpackDeviceInfo(responseGetInfo: Packet): DeviceInfo {
		val commandArgumentPayload = responseGetInfo.commandArgumentPayload
		val cmdPayloadBytes = commandArgumentPayload.bytes
		// Example payload bytes [3, t, 0xC8, ...] give protocol 3, firmware 200, and a MAC taken
		// from the payload string after its first three characters. A payload shorter than three
		// bytes throws.
		return DeviceInfo(
			protocolVersion = cmdPayloadBytes[0].toInt(),
			deviceType = DeviceType.getDeviceTypeFromByte(cmdPayloadBytes[1]),
			firmwareVersion = cmdPayloadBytes[2].toInt() and 0xff,
			macAddress = commandArgumentPayload.asString.substring(3)
		)

	}

}
