package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

import kotlinx.serialization.Serializable

/** States of the PPG front-end. */
@Serializable
enum class PpgState {
    IDLE,
    LEAD_OFF,
    CALIBRATING,
    OPERATING,
}
