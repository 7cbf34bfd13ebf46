/*
 * Clears the shared animator reference and removes the ripple view from the map view on both
 * cancel and end. A cancelled animation passes through both handlers, because Android follows
 * onAnimationCancel with onAnimationEnd.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewClearingAnimatorListenerAlt(
    private val animatorRef: Ref.ObjectRef<Any?>,
    private val mapView: DoubleGisMapView,
    private val view: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animator: Animator) {
        animatorRef.element = null
        mapView.removeRippleView(view)
        super.onAnimationCancel(animator)
    }

    override fun onAnimationEnd(animator: Animator) {
        animatorRef.element = null
        mapView.removeRippleView(view)
        super.onAnimationEnd(animator)
    }
}
