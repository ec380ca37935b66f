package med.inpulse.communication.core.util

import kotlin.math.ln
import kotlin.math.pow

/**
 * A class for calculating temperature from voltage using the YSI equation.
 */
class TemperatureCalculator {

    private val rRef = 10000.0
    private val gain = 1.0
    private val digitalScale = 2.0.pow(16)

    // Coefficients for the YSI equation
    private val YSIcoef_A = 1.4733E-3
    private val YSIcoef_B = 2.372E-4
    private val YSIcoef_C = 1.074E-7

    private val thermistorVoltageThreshold = 12_000
    private val tempCoefficient_1: Double
    private val tempCoefficient_2: Double

    private var temperatureCoefficient: Double

    init {
        tempCoefficient_1 = calculateTemperatureCoefficient(1f)
        tempCoefficient_2 = calculateTemperatureCoefficient(2f)
        temperatureCoefficient = tempCoefficient_1
    }

    /**
     * Ohms per ADC count is 2 * vRef / 2^16 * 10000, so vRef 1 gives about 0.305 and vRef 2 about
     * 0.610.
     */
    private fun calculateTemperatureCoefficient(vRef: Float): Double {
        val fsr = vRef / gain
        val scale = 2 * fsr / digitalScale

        return scale * rRef
    }

    fun updateTemperatureCoefficient(v1: Short, v2: Short) {
        // Both readings must be below 12000 to use the vRef 2 coefficient. One reading at or above
        // it keeps the vRef 1 coefficient.
        val shouldUseVref2 = v1 < thermistorVoltageThreshold && v2 < thermistorVoltageThreshold

        temperatureCoefficient = if (shouldUseVref2)
            tempCoefficient_2
        else
            tempCoefficient_1
    }

    /**
     * Calculates the temperature in degrees Celsius from the raw thermistor voltage reading.
     * @param thermistorVoltage The raw thermistor voltage reading
     */
    fun calculateSteinhartEquation(thermistorVoltage: Short): Float {
        // A zero reading makes the log negative infinity and returns -273.15. A negative reading
        // gives NaN.
        val thermistorValue = temperatureCoefficient * thermistorVoltage.toDouble()

        val logR = ln(thermistorValue)
        val tempKelvin = (YSIcoef_A + (YSIcoef_B * logR) + (YSIcoef_C * logR.pow(3))).pow(-1.0)

        return (tempKelvin - 273.15).toFloat()
    }
}
