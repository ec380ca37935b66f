/*
 * Wraps a MonitorPlusProtocol for a Plus-model monitor and hands each call to it. Request and
 * response calls for NIBP data and settings get a timeout here, and new-measurement requests are
 * also retried. Data streams are passed through from the protocol unchanged. Wi-Fi and
 * acquisition-start calls also get no timeout here, so they wait only on the protocol's own
 * sources.
 */
package med.inpulse.communication.core.device.kind.monitor

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgPpgPacket
import med.inpulse.communication.core.protocol.packet.protobuf.AllNibpMeasurementResults
import med.inpulse.communication.core.protocol.packet.protobuf.BpmSample
import med.inpulse.communication.core.protocol.packet.protobuf.Network
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementAdjustment
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementData
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementDataRequest
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementResult
import med.inpulse.communication.core.protocol.packet.protobuf.NibpOscillometrySample
import med.inpulse.communication.core.protocol.packet.protobuf.NibpParameters
import med.inpulse.communication.core.protocol.packet.protobuf.ScanResult
import med.inpulse.communication.core.protocol.packet.protobuf.TmpSample
import med.inpulse.communication.core.protocol.types.monitor.monitor_plus.MonitorPlusProtocol

class InMonitorPlus(io: IOOperator, deviceInfo: DeviceInfo) : InMonitor(io, deviceInfo) {

	/**
	 * Every stream and request below goes through this single instance, so all of them share its
	 * state.
	 */
	override val protocol: MonitorPlusProtocol = MonitorPlusProtocol()

	override fun goToBootloaderMode(): Completable = TODO("Not implemented")

	/**
	 * This is a getter, so the count is read from the protocol on every access and never cached.
	 */
	val numNibpSamplesLostOnActiveAcquisition get() = protocol.getNumNIBPSamplesLostOnActiveAcquisition()
	private val ACQUISITION_ERROR_TIMEOUT: Int = 4000
	private val ACQUISITION_UNRESPONSIVE_TIMEOUT: Int = 500
	
	fun getNIBPStream(): Observable<NibpOscillometrySample> = protocol.NIBPStream

	fun getNibpResultsStream(): Observable<NibpMeasurementResult>? = protocol.nibpResultsStream

	fun getNibpParametersStream(): Observable<NibpParameters>? = protocol.nibpParametersStream

	/**
	 * If the whole result set has not arrived within 30 seconds, the Single fails with a
	 * TimeoutException.
	 */
	fun askAllNibpMeasurementResults(): Single<AllNibpMeasurementResults> = protocol.askAllNibpMeasurementResults().timeout(30L, TimeUnit.SECONDS)

    fun adjustNibpMeasurementResult(measurementAdjustment: NibpMeasurementAdjustment?): Completable = protocol.adjustNibpMeasurementResult(measurementAdjustment!!).timeout(5L, TimeUnit.SECONDS)

    fun setNibpParameters(parameters: NibpParameters?): Completable = protocol.setNibpParameters(parameters).timeout(5L, TimeUnit.SECONDS)

	/**
	 * Each attempt may take at most one second, and retry(3) resubscribes up to three more times.
	 * That makes at most four attempts, about four seconds in total, before the timeout error
	 * reaches the caller.
	 */
	fun requestNewMeasurement(): Completable = protocol.requestNewMeasurement().timeout(1L, TimeUnit.SECONDS).retry(3L)

	/**
	 * Unlike requestNewMeasurement, a one-second timeout here fails at once, with no retry.
	 */
	fun askNibpParameters(): Single<NibpParameters> = protocol.askNibpParameters().timeout(1L, TimeUnit.SECONDS)

	/**
	 * Observable.timeout limits the gap before each item, not the total length. A long transfer
	 * can run past 5 seconds as long as no two items are more than 5 seconds apart.
	 */
	fun askNibpMeasurementData(nibpDataRequest: NibpMeasurementDataRequest?): Observable<NibpMeasurementData> = protocol.askNibpMeasurementData(nibpDataRequest!!).timeout(5L, TimeUnit.SECONDS)

	/**
	 * No timeout is added, so the Maybe waits as long as the protocol's source does.
	 */
	fun getWifiStatus(): Maybe<Network> = protocol.getWifiStatus()

    fun addWifiNetwork(network: Network?): Completable = protocol.addWifiNetwork(network!!)

    fun resetWifiNetworks(): Completable = protocol.resetWifiNetworks()

    fun startWifiScan(): Single<ScanResult> = protocol.startWifiScan()

	/**
	 * The three flags go to the protocol unchanged, so callers choose which signals to start in a
	 * single request.
	 */
	fun startAcquisition(ecg_ppg: Boolean, nibp: Boolean, temperature: Boolean): Completable = protocol.startAcquisition(ecg_ppg, nibp, temperature)

	fun getEcgPpgStream(): Observable<MonitorEcgPpgPacket> = protocol.ecgPpgStream

	fun getTemperatureStream(): Observable<TmpSample> = protocol.temperatureStream

	fun getbpmStream(): Observable<BpmSample> = protocol.bpmStream


}
