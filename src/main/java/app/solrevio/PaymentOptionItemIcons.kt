package app.solrevio

import android.graphics.drawable.Drawable
import com.zenrenix.taxophone.view.view.PaymentOptionItemView

/**
 * The icon setter the funds filling rows call with named arguments (a Java member cannot take
 * them): hasDiscount and hasSurcharge pick the wide Google-Pay-like layout and the unscaled icon,
 * as PaymentOptionItemView.setIconDrawable does.
 */
fun PaymentOptionItemView.setIcon(bitmap: Drawable?, hasDiscount: Boolean, hasSurcharge: Boolean) {
    setIconDrawable(bitmap, hasDiscount, hasSurcharge)
}
