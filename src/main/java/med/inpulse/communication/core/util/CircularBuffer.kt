package med.inpulse.communication.core.util

import java.util.ArrayList

/**
 *  Implementação genérica de buffer circular.
 *  Vantagens:
 *     Evita ficar criando e destruindo objetos,
 *     Tamanho com limite para evitar consumo de memória indevido.
 *     Reaproveita objetos e recursos anteriores.
 */
abstract class CircularBuffer<T>(private val BUFFER_SIZE: Int) {

    protected abstract fun newObject(): T

    private val buffer = ArrayList<T>(BUFFER_SIZE)
    private var pointer = 0

    /**
     * Creates objects until BUFFER_SIZE exist, then hands the same ones back in turn, so an object
     * is reused after BUFFER_SIZE further calls.
     */
    fun obtain(): T {
        return if (buffer.size < BUFFER_SIZE) {
            newObject().also { buffer.add(it) }
        } else {
            buffer[pointer].also {
                if (++pointer >= BUFFER_SIZE) {
                    pointer = 0 // Reseta o pointer para o início
                }
            }
        }
    }

}
