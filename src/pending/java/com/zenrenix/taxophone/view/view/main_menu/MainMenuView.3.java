package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.favorite.model.FavoriteScreenState;

import java.util.List;

import app.settings.CrewTypeRepository;

import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import jaldato.RequestFormView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;

/**
 * Acts as the listener for its child views and controllers, so their callbacks all land here.
 */
public class MainMenuView extends OverScrollBaseView implements CrewOrderView.CrewOrderListener,
		MenuTabsAndButtonView.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener,
		MenuSelectOrderView.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener,
		RequestFormView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener,
		WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener,
		OrderLoadView.Listener,
		MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener,
		CustomizationView.CustomizationListener, MenuRequirementAdditionalView.AdditionalViewListener,
		MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener,
		AttrsListView.SelectListener, WebMenuView.WebMenuListener, TransportTimeView.TimeListener,
		MapController.MapListener, MenuBonusView.BonusListener, PromoFragment.PromoListener,
		MainMenuListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener,
		ChooseAddressView.ChooseAddressListener, RequestAmountView.AmountListener,
		AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener,
		CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener, RequirementsView.RequirementsListener {

	private ViewGroup mainContainer;

	private ViewGroup bottomContainer;

	private InterceptableFrameLayout dragContainer;

	private ViewGroup additionalContainer;

	private ViewGroup secondaryContainer;

	private CrewOrderView crewOrderView;

	private MenuTabsAndButtonView orderPanel;

	private MapController mapController;

	private JaldaToRequestView jaldaToRequestView;

	private float panelOffset;

	private final ui.a_2 disposables = new ui.a_2();

	private FavoriteScreenState previousDisplayingType;
	private FavoriteScreenState previousDisplayingType2;
	private FavoriteScreenState displayingType;

	/**
	 * Builds animation end listeners that swap the content of main_view_container once an
	 * animation finishes, so the content never changes mid-animation. Every mode ends with the
	 * drag panel snapped to the top position.
	 */
	private class ContentSwitcher {
		/**
		 * The returned listener is bound to this switcher and does nothing until the animator
		 * calls it.
		 */
		private PropertyAnimator.EndListener createWithIndicatorAnimation() {
			return this::showWithIndicator;
		}

		private PropertyAnimator.EndListener createWithoutIndicatorAnimation() {
			return this::showWithoutIndicator;
		}

		private PropertyAnimator.EndListener createOverlayAnimation() {
			return this::showOverlay;
		}

		private PropertyAnimator.EndListener createAltAnimation() {
			return this::showAlt;
		}

		/**
		 * Main screen mode: shows the special transport view and shows the service-type indicator
		 * only when more than one crew type exists.
		 */
		private void showWithIndicator() {
			showContent(R.id.main_view_container, getJaldaToView());
			prepareMainScreenMode();

			// A null list is treated like a one-element list, so the indicator stays hidden when
			// crew types are unavailable.
			List<?> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(false);

			// Если в списке служб только 1 элемент, то, значит, доступен всего 1 тип службы,
			// переключать на месте тут нечего
			setIndicatorVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);

			// Position must be set before applyTo, otherwise the target view is moved to the
			// previous position.
			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}

		/**
		 * Hides the indicator unconditionally, whatever the crew type count.
		 */
		private void showWithoutIndicator() {
			showContent(R.id.main_view_container, getSuggestedAddressesView());
			prepareJaldaToMode();
			setIndicatorVisibility(View.GONE);

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}

		private void showOverlay() {
			showContent(R.id.main_view_container, getPaymentView());

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());

			// Only the overlay mode makes the panel non-interactive; the other modes here leave
			// interactivity as it was.
			setPanelInteractive(false);
		}

		private void showAlt() {
			showContent(R.id.main_view_container, getTrackingView());

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}
	}
}
