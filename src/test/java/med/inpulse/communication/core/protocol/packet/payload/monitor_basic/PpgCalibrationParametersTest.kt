/*
 * Encodes one V1 and one V2 calibration to JSON with the base type's serializer and decodes them
 * back. It checks that each value comes back equal and that its JSON opens with a "type" key
 * naming the subclass.
 */
package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PpgCalibrationParametersTest {
    @Test
    fun v1AndV2ToJsonAndBack() {
        val phase = PpgCalibrationParameters.ControlPhaseConfig(PpgCalibrationParameters.ControlPhase.G2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
        val all = listOf(
            PpgCalibrationParameters.V1(PpgState.CALIBRATING, 1, -2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21),
            PpgCalibrationParameters.V2(PpgState.LEAD_OFF, PpgState.OPERATING, 40, listOf(phase, phase.copy(controlPhase = PpgCalibrationParameters.ControlPhase.LEDS)))
        )
        for ((params, name) in all.zip(listOf("V1", "V2"))) {
            val json = Json.encodeToString(PpgCalibrationParameters.serializer(), params)
            // The expected names are exactly V1 and V2, so a subclass whose serial name differs
            // fails here.
            assertTrue(json.startsWith("{\"type\":\"$name\""), json)
            assertEquals(params, Json.decodeFromString(PpgCalibrationParameters.serializer(), json))
        }
    }
}
