/*
 * Derives a twelve-lead ECG sample from the first two limb leads plus any precordial values
 * carried in the input array.
 */
package med.inpulse.communication.core.util

object EcgLeadCalculation {
    /**
     * For example, D1=1 and D2=2 give D3=1, aVR=-1.5, aVL=0 and aVF=1.5.
     */
    fun calculaBipolarD3(D1: Float, D2: Float): Float {
        return D2 - D1
    }

    fun calcula_aVR(D1: Float, D2: Float): Float {
        return -0.5f * (D1 + D2)
    }

    fun calcula_aVL(D1: Float, D2: Float): Float {
        return D1 - 0.5f * D2
    }

    fun calcula_aVF(D1: Float, D2: Float): Float {
        return D2 - 0.5f * D1
    }

    fun calculateAllOtherLeads(dest: FloatArray, dados: FloatArray) {
        // dest is never cleared, so only indices 0 to 11 are written.
        if(dest.size < 12) throw IllegalArgumentException("dest size < 12")

        // Leads obtidas pelo calculo
        dest[0] = dados[0]  // D1
        dest[1] = dados[1] // D2
        dest[2] = calculaBipolarD3(dados[0], dados[1]) // D3
        dest[3] = calcula_aVR(dados[0], dados[1]) // aVR
        dest[4] = calcula_aVL(dados[0], dados[1]) // aVL
        dest[5] = calcula_aVF(dados[0], dados[1]) // aVF

        // An 8-value input fills V1 to V6 from indices 2 to 7.
        if (dados.size == 8) {
            dest[6] = dados[2] // V1
            dest[7] = dados[3] // V2
            dest[8] = dados[4] // V3
            dest[9] = dados[5] // V4
            dest[10] = dados[6] // V5
            dest[11] = dados[7] // V6
        } else {
            // Any other size zeroes V1 to V5 and takes V6 from index 2, so dados needs at least
            // three values or indexing throws.
            dest[6] = 0f // V1
            dest[7] = 0f // V2
            dest[8] = 0f // V3
            dest[9] = 0f // V4
            dest[10] = 0f // V5
            dest[11] = dados[2] // V6
        }
    }
}
