package app.injection

import android.content.Context
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

abstract class OrderBaseView(context: Context) : OverScrollBaseView(context) {
    /**
     * Open so subclasses can forward a new order to their child views.
     */
    open var order: JaldaToOrder2? = null
}
