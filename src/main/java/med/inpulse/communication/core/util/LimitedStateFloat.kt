/*
 * Keeps the last value that fell within a closed range and returns it in place of out-of-range
 * input.
 */
package med.inpulse.communication.core.util

class LimitedStateFloat(
    private val lowerLimit: Float,
    private val upperLimit: Float
) {
    /**
     * Starts at 0 even when 0 lies outside the limits.
     */
    private var state = 0f

    fun getValue(newValue: Float): Float {
        // Both bounds are inclusive. A value outside them, including NaN, leaves the state
        // unchanged.
        if (newValue in lowerLimit..upperLimit) {
            state = newValue
        }
        return state
    }

    companion object {
        @JvmStatic
        fun createArray(size: Int, lowerLimit: Float, upperLimit: Float): Array<LimitedStateFloat> {
            return Array(size) {
                LimitedStateFloat(lowerLimit, upperLimit)
            }
        }
    }
}
