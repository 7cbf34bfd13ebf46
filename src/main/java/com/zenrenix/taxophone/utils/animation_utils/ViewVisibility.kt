package com.zenrenix.taxophone.utils.animation_utils

import android.view.View

/** Shows or hides the view with the fade of PinViewAnimations; endListener runs when it is done. */
fun View.setVisibleAnimated(visible: Boolean, endListener: PropertyAnimator.EndListener?) {
    PinViewAnimations.setVisibleAnimated(this, visible, endListener)
}
