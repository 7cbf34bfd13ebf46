package com.zenrenix.taxophone.ui.bundle_simple_state;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.dialogs2.AttrErrorDialog;
import app.dialogs2.ConfirmDialog;
import app.dialogs2.CrewSelectionListeners;

import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;

/** Interface of the order states screen. */
public interface BundleSimpleStateView extends BaseView {

  /** Set of events of order states. */
  interface BundleSimpleStateListener {
    void onItemSelected(int itemId);

    void onRefresh();

    void onRetry();

    void onCancelClick();

    void onMapClick();

    void onCheckChanged(boolean isChecked);

    /**
     * The boxed Integer admits null, so implementations must check it before unboxing to avoid a
     * NullPointerException.
     */
    void onDurationSet(Integer duration);

    void onTextChanged(String text);

    /**
     * The three booleans are positional and share a type, so their order must match the
     * declaration.
     */
    void onCrewSelect(boolean crewTypeSelectEnabled, boolean crewInitEnabled, boolean actuality, ConfirmDialog.Listener listener);

    void onGpsToggle(boolean gpsEnabled);

    void onPhoneCallBack(PhoneCallBackWaitDialog.Type action, PhoneCallBackWaitDialog.Listener listener);

    void onAttributeError(String priceId, boolean noTransport, boolean clientError, AttrErrorDialog.Listener listener);

    void onBack();

    void onOrderSubmit();

    void onClose();

    boolean isConfirmed();

    void onDetailsClick();

    void onCreateOrder();

    /**
     * A boxed Long may be null. Compare the value with equals, not ==, because boxed values
     * outside the cached range are distinct objects.
     */
    Long getOrderId();

    void setCrewSelectionListener(CrewSelectionListeners.CrewSelectionListener listener);

    void onSpecialToggle(boolean isChecked);

    void onLocationRequested(LocationActivity.LocationConsumer action);

    void onMapReady();
  }

  void setListener(BundleSimpleStateListener listener);

  Analytics getPresenter();

  void hideLoading();

  void showStateMap();

  void hideStateMap();

  boolean isStateVisible();

  void refreshState();

  boolean isStateLoaded();
}
