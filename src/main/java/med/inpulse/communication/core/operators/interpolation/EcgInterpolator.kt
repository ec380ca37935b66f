package med.inpulse.communication.core.operators.interpolation

/**
 * An implementation of the [DataInterpolator] interface for interpolating ECG samples.
 * Interpolates a flat line for all values except for the ECG values.
 */
abstract class EcgInterpolator<T> : DataInterpolator<T> {

    /**
     * The [getDataArray] function should return the contained FloatArray containing the lead values
     * from the containing class.
     */
    protected abstract fun getDataArray(dataArray : T) : FloatArray

    /**
     * Creates an interpolated sample of type [T] using the provided [array] of lead values and the
     * [previous] sample.
     */
    protected abstract fun createInterpolatedSample(previous : T, array : FloatArray) : T

    /**
     * Fills the gap with linear steps per lead, leaving out both endpoints. With s=0, e=4 and
     * numSamplesLost=3 the step is 1, giving 1, 2, 3. Zero lost gives an empty list, and a
     * negative count throws at the ArrayList capacity.
     */
    override fun interpolate(lastBeforeGap: T, firstAfterGap: T, numSamplesLost: Int): List<T> {

        val list : MutableList<T> = ArrayList(numSamplesLost)
        val ecgStepValues = getEcgStep(getDataArray(lastBeforeGap), getDataArray(firstAfterGap), numSamplesLost)
        var previous = lastBeforeGap

        for(sampleIndex in 0 until numSamplesLost) {
            // Each sample adds the step to the one before it, so float rounding builds up over a
            // long gap. The lead count follows lastBeforeGap.
            val ecgLeads = FloatArray(ecgStepValues.size) {
                (getDataArray(previous)[it]) + ecgStepValues[it]
            }
            previous = createInterpolatedSample(previous, ecgLeads).also {
                list.add(it)
            }
        }
        return list
    }

    /**
     * Computes the ECG step size for each lead.
     * @param lastBeforeGap The starting point in terms of lead values.
     * @param firstAfterGap The end point in terms of lead values.
     * @param numSamplesLost Number of samples to interpolate.
     * @return Difference between each interpolated sample that has to be subtracted/ added.
     */
    private fun getEcgStep(lastBeforeGap : FloatArray, firstAfterGap : FloatArray, numSamplesLost : Int) : FloatArray {
        val numEcgLeads = lastBeforeGap.size
        // firstAfterGap must have at least as many leads as lastBeforeGap, or indexing throws.
        val stepList = FloatArray(numEcgLeads) {
            val s = lastBeforeGap[it]
            val e = firstAfterGap[it]

            (e - s) / (numSamplesLost + 1)
        }
        return stepList
    }

}
