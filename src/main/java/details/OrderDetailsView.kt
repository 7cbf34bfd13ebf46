package details

import app.bundle.views.BundleCrewsView

/**
 * The order form of the bundle screen as its presenter drives it: the form asks for its panel to
 * be resized and reports which of its lines was tapped. The screen hands this listener on to the
 * form (BundleSimpleStateMapView.showOrderForm), which is why it is a BundleCrewsView.Listener.
 */
interface OrderDetailsView {

    interface Listener : BundleCrewsView.Listener {
        fun resize(animate: Boolean, refresh: Boolean)

        fun onCommentClick()

        fun onAttributesClick()

        fun onDateClick()

        fun onPassengersClick()

        fun onTransporterClick()

        fun onAddressesClick()

        fun onBundleClick()

        fun onCrewTypeClick()
    }
}
