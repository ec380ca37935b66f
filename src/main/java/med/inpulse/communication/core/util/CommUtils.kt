package med.inpulse.communication.core.util

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import med.inpulse.communication.core.CommException

fun <T> FlowableProcessor<T>.asFlowable(): Flowable<T> {
    // This only changes the static type and returns the same processor object.
    return this as Flowable<T>
}

fun <T> PublishSubject<T>.asObservable(): Observable<T> {
    return this as Observable<T>
}

/**
 * Dispose diretamente em uma CompositeDisposable
 */
infix fun Disposable.disposeTo(disposable: CompositeDisposable) {
    disposable.add(this)
}

/**
 * Retorna true se é nula ou está Disposed
 */
fun Disposable?.isDisposedOrNull(): Boolean {
    return this == null || this.isDisposed
}

/**
 * Para uma chamada assincrona usando Reactivex Single trata o dado obtido (T) ou em caso de timeout
 * Aborta a operação e tenta novamente.
 * Passados um determinado numero de tentativa sem sucesso devolve uma CommException com a mensagem setada
 */
fun <T> Single<T>.timeoutAndRetry(
    errorMessage: String,
    ms: Int = 300,
    retry: Int = 5
): Single<T> {
    // Each attempt gets ms on the single scheduler, and retry(n) resubscribes up to n more times,
    // so the defaults allow six attempts of 300 ms each. The final error, timeout or not, is
    // wrapped in CommException with errorMessage.
    return this.timeout(ms.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
        .retry(retry.toLong()).onErrorResumeNext { ex: Throwable ->
            Single.error(CommException(errorMessage, ex))
        }
}

fun <T> Observable<T>.timeoutAndRetry(
    errorMessage: String,
    ms: Int = 300,
    retry: Int = 5
): Observable<T> {
    // Here the timeout also applies between items, and a retry resubscribes from the start, so
    // items sent before the failure are emitted again.
    return this.timeout(ms.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
        .retry(retry.toLong()).onErrorResumeNext { ex: Throwable ->
            Observable.error(CommException(errorMessage, ex))
        }
}

fun Completable.timeoutAndRetry(
    errorMessage: String,
    ms: Int = 300,
    retry: Int = 5
): Completable {
    return this.timeout(ms.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
        .retry(retry.toLong()).onErrorResumeNext { ex: Throwable ->
            Completable.error(CommException(errorMessage, ex))
        }
}

fun <T> Maybe<T>.timeoutAndRetry(
    errorMessage: String,
    ms: Int = 300,
    retry: Int = 5
): Maybe<T> {
    return this.timeout(ms.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
        .retry(retry.toLong()).onErrorResumeNext { ex: Throwable ->
            Maybe.error(CommException(errorMessage, ex))
        }
}

fun <T> Flowable<T>.timeoutAndRetry(
    errorMessage: String,
    ms: Int = 300,
    retry: Int = 5
): Flowable<T> {
    return this.timeout(ms.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
        .retry(retry.toLong()).onErrorResumeNext { ex: Throwable ->
            Flowable.error(CommException(errorMessage, ex))
        }
}

/**
 * Verificar se alguma string em uma lista está contido no texto
 */
fun String.contains(list: List<String>, ignoreCase: Boolean = false): Boolean {
    // Returns false for an empty list.
    return list.any { this.contains(it, ignoreCase) }
}
