package med.inpulse.communication.core.operators.interpolation

/**
 * An interface for a data interpolator.
 * Interpolates data samples between [lastBeforeGap] and [firstAfterGap].
 */
interface DataInterpolator<T> {

    /**
     * Both operators split the returned list into packets by count, so exactly numSamplesLost
     * items are expected back.
     */
    fun interpolate(lastBeforeGap : T, firstAfterGap : T, numSamplesLost: Int) : List<T>

}
