package com.zenrenix.taxophone.view.view.map.maps

import ui.Disposable
import ui.a_2

/**
 * Adds each disposable to the given a_2 and returns the result of that add.
 */
internal class DisposableAddReference(
    private val compositeDisposable: a_2,
) : Function1<Disposable, Boolean> {
    fun addDisposable(disposable: Disposable): Boolean {
        return compositeDisposable.add(disposable)
    }

    override fun invoke(disposable: Disposable): Boolean {
        return addDisposable(disposable)
    }
}
