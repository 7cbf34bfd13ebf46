/*
 * Declares both sides of the order-state screen. The outer interface holds the presenter
 * operations the screen calls: attaching or detaching a map view, loading state, stopping status
 * updates and handling back. BundleSimpleStateListener holds the events the screen reports, plus
 * the display requests the presenter makes on the screen. Many listener defaults are alternative
 * names: the progress ones all reach setProgressVisible, the error ones reach showMessage or
 * showMessageRes, and the dialog ones hand their listener to the matching on… event. An
 * implementer supplies only the abstract members, and the defaults fix how each alias maps onto
 * them.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.dialogs2.AttrErrorDialog;
import app.dialogs2.ConfirmDialog;
import app.dialogs2.CrewSelectionListeners;

import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;

import popups.PaymentDialog;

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

    void onDurationSet(Integer duration);

    void onTextChanged(String text);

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

    Long getOrderId();

    void setCrewSelectionListener(CrewSelectionListeners.CrewSelectionListener listener);

    void onSpecialToggle(boolean isChecked);

    void onLocationRequested(LocationActivity.LocationConsumer action);

    void onMapReady();

    // What the screen offers the presenter (the activity implements these).
    void showMessage(String message);

    void showMessageRes(int resId);

    void setProgressVisible(boolean visible);

    boolean isScreenResumed();

    void animateFlaps(boolean show);

    void refresh();

    void openStartScreen();

    void call();

    void vibrate();

    void closeWithResult();

    void openMain();

    void reset();

    void updateOrdersCount(Integer count);

    void setFlapVisibleState(boolean visible);

    void retryIfResumed();

    void onBackRequested();

    void onEmptyHook();

    void refreshState();

    void hideStateMap();

    void clearSelectedCrew();

    void showPaymentDialog(boolean insufficientFunds, boolean canRefillByCard, boolean fromHistory, PaymentDialog.BundleListener listener);

    void setCollapsedContentVisible(boolean visible);

    void showOrderFinished();

    void showOrderCancelled();

    void onOrderCanceled();

    void showCallBackWaitDialog(PhoneCallBackWaitDialog.Type type, long waitSeconds);

    boolean isCallBackWaitDialogEnabled();

    Long getCallBackTimeLeft();

    Long getCallBackSeconds();

    void showBlockedClient();

    void showAppNotAvailable();

    void setTimeLeft(int minutes);

    void retryAttributeInput();

    void resetOrder();

    void onCrewConfirmed();

    void notifyOrderFinished(boolean finished);

    void hideKeyboard();

    void hideAddressKeyboard();

    // The same requests under the other names the presenter uses for them.
    default void setLoading(boolean loading) {
      // setLoading, setLoadingVisible, setProgress, showProgress and setForegroundVisible all pass
      // their flag unchanged to setProgressVisible.
      setProgressVisible(loading);
    }

    default void setLoadingVisible(boolean visible) {
      setProgressVisible(visible);
    }

    default void setProgress(boolean visible) {
      setProgressVisible(visible);
    }

    default void showProgress(boolean visible) {
      setProgressVisible(visible);
    }

    default void setForegroundVisible(boolean visible) {
      setProgressVisible(visible);
    }

    default void hideLoading() {
      // Always passes false. This listener default is separate from the outer interface's
      // hideLoading, which is abstract.
      setProgressVisible(false);
    }

    default void closeScreen() {
      // Closing goes through closeWithResult.
      closeWithResult();
    }

    default void setToolbarVisible(boolean visible) {
      // setToolbarVisible and setMenuVisible both drive setFlapVisibleState, so they cannot differ
      // in effect.
      setFlapVisibleState(visible);
    }

    default void setMenuVisible(boolean visible) {
      setFlapVisibleState(visible);
    }

    default void showError(String message) {
      // A String message goes to showMessage, while every int overload (showError,
      // showErrorMessage, showMessage, onError) goes to showMessageRes. The argument type alone
      // picks which one runs.
      showMessage(message);
    }

    default void showError(int resId) {
      showMessageRes(resId);
    }

    default void showErrorMessage(int resId) {
      showMessageRes(resId);
    }

    default void showMessage(int resId) {
      showMessageRes(resId);
    }

    default void onError(int resId) {
      showMessageRes(resId);
    }

    default void onAuthRequired() {
      // onAuthRequired and onAuthorizationError only call refresh. onUnauthorized and onAuthError
      // are abstract, so the implementation must handle them on its own.
      refresh();
    }

    void onUnauthorized();

    default void onAuthorizationError() {
      refresh();
    }

    void onAuthError();

    default void showCallBackWait(PhoneCallBackWaitDialog.Type type, PhoneCallBackWaitDialog.Listener listener) {
      // Reaches the wait dialog through onPhoneCallBack, passing the same type and listener.
      onPhoneCallBack(type, listener);
    }

    default void showCrewSelection(CrewSelectionListeners.CrewSelectionListener listener) {
      // Only registers the listener through setCrewSelectionListener; this default opens no
      // selection itself.
      setCrewSelectionListener(listener);
    }

    default void showAttributeError(String message, boolean noTransport, boolean clientError, AttrErrorDialog.Listener listener) {
      // message is passed in the priceId position of onAttributeError; the other three arguments
      // keep their order.
      onAttributeError(message, noTransport, clientError, listener);
    }

    default void requestLocation(LocationActivity.LocationConsumer consumer) {
      // Forwards the consumer unchanged to onLocationRequested.
      onLocationRequested(consumer);
    }
  }

  void setListener(BundleSimpleStateListener listener);

  Analytics getPresenter();

  void hideLoading();

  void showStateMap();

  void hideStateMap();

  boolean isStateVisible();

  void refreshState();

  boolean isStateLoaded();

  // What the screen calls on its presenter besides the above.
  Analytics getAnalytics();

  void attachView(BundleSimpleStateMapView view);

  void detachView();

  void loadState();

  void updateView();

  void onClose();

  void onStop();

  void stopStatusUpdates();

  boolean onBackPressed();

  boolean isActiveOrderPresent();

  void loadCrewTypes();

  /** What the screen reports its showing to (the analytics). */
  default Analytics getScreenRouter() {
    // Uses getAnalytics, not getPresenter, although both return Analytics. This choice matters for
    // any implementation that returns different objects from the two.
    return getAnalytics();
  }
}
