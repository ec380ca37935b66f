/*
 * Defines PPG calibration settings as a serializable sealed hierarchy with two shapes. V1 holds a
 * flat set of integer limits, and V2 holds an ordered list of per-phase configurations.
 * kotlinx.serialization writes each subclass's SerialName as the polymorphic type tag, and a
 * decoder uses that tag to choose V1 or V2.
 */
package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PpgCalibrationParameters {
    /**
     * Changing a SerialName stops data written under the old tag from decoding.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val initialCalibrationState: PpgState,
        val saturationPositive: Int,
        val saturationNegative: Int,
        val operationRangePositive: Int,
        val operationRangeNegative: Int,
        val leadoffThresholdPositive: Int,
        val leadoffThresholdNegative: Int,
        val controlWindow: Int,
        val controlWindowActive: Int,
        val maxBright: Int,
        val minBright: Int,
        val stepBright: Int,
        val minGain1Red: Int,
        val maxGain1Red: Int,
        val minGain2Red: Int,
        val maxGain2Red: Int,
        val minGain1Infrared: Int,
        val maxGain1Infrared: Int,
        val minGain2Infrared: Int,
        val maxGain2Infrared: Int,
        val minAmbdac: Int,
        val maxAmbdac: Int
    ) : PpgCalibrationParameters()

    /**
     * Lists keep their element order through serialization, so controlPhaseConfigOrder arrives in
     * the sequence the sender built.
     */
    @Serializable
    @SerialName("V2")
    data class V2(
        val leadOffEvaluationState: PpgState,
        val initialCalibrationState: PpgState,
        val controlWindow: Int,
        val controlPhaseConfigOrder: List<ControlPhaseConfig>
    ) : PpgCalibrationParameters()

    /**
     * Does not extend PpgCalibrationParameters, so it is encoded as a plain object with no type
     * tag.
     */
    @Serializable
    data class ControlPhaseConfig(
        val controlPhase: ControlPhase,
        val minValue: Int,
        val maxValue: Int,
        val step: Int,
        val redMin: Int,
        val redMax: Int,
        val aRedMin: Int,
        val aRedMax: Int,
        val irMin: Int,
        val irMax: Int,
        val aIrMin: Int,
        val aIrMax: Int
    )

    /**
     * Serialization writes the enum constant's name by default, not hwByte.
     */
    @Serializable
    enum class ControlPhase(val hwByte: Byte) {
        G1(0x01),
        AMBDAC(0x02),
        G2(0x03),
        LEDS(0x04)
    }
}
