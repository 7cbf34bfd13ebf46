/*
 * Cleans up a ripple animation whether it ends or is cancelled: it clears the shared reference
 * holding the animator, then removes the ripple view from the map view. On cancel, Android also
 * calls onAnimationEnd, so both steps run twice.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewClearingAnimatorListener(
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
