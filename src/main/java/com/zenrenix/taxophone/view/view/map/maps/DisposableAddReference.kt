package com.zenrenix.taxophone.view.view.map.maps

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Adds each disposable to the given CompositeDisposable and returns the result of that add.
 */
internal class DisposableAddReference(
    private val compositeDisposable: CompositeDisposable,
) : Function1<Disposable, Boolean> {
    fun addDisposable(disposable: Disposable): Boolean {
        return compositeDisposable.add(disposable)
    }

    override fun invoke(disposable: Disposable): Boolean {
        return addDisposable(disposable)
    }
}
