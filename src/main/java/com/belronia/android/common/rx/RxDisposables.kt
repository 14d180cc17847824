/*
 * Collects RxJava 3 and RxJava 2 subscriptions in separate lists, chosen by the add overload, so
 * that one dispose call releases both kinds.
 */
package com.belronia.android.common.rx

import io.reactivex.rxjava3.disposables.Disposable

class RxDisposables {

    private val disposables = mutableListOf<Disposable>()
    private val disposablesRx = mutableListOf<io.reactivex.disposables.Disposable>()

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        disposables.forEach { disposable ->
            disposable.dispose()
        }
        // Clearing after disposing lets the same instance collect new subscriptions again.
        disposables.clear()

        disposablesRx.forEach { disposable ->
            disposable.dispose()
        }
        disposablesRx.clear()
    }

    fun add(disposable: io.reactivex.disposables.Disposable) {
        disposablesRx.add(disposable)
    }
}
