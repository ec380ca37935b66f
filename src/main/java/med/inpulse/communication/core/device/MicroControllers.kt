package med.inpulse.communication.core.device

/** USB vendor ids of the micro-controllers the devices are built on. */
object MicroControllers {
    const val MICROCHIP = 0x04D8
    const val TEXAS = 0x0451
}
