/*
 * Hosts an injected map view and presenter and serves as the screen side of the presenter's
 * contract. The presenter calls back here to show dialogs, toggle the progress overlay, animate
 * the flaps and update the orders counter. Screen events are relayed to the presenter or written
 * into JaldaToOrderManager's draft order. A callback passed to open waits in a companion field
 * until closeWithResult fires it once. The resumed flag, kept by onResume and onPause, decides
 * whether retries and the call-back wait dialog go ahead.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import bundles.BundleBaseActivity
import bundles.BundleBaseView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.activities.base.LocationActivity
import com.zenrenix.taxophone.view.activities.base.MenuActivity
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import app.di.BundleSimpleStateComponent
import app.dialogs2.AttrErrorDialog
import app.dialogs2.CrewSelectionListeners
import app.dialogs2.ConfirmDialog
import dialogs.InsufficientFundsDialog
import popups.PaymentDialog
import app.dialogs.DialogHelper
import javax.inject.Inject
import modules.AnimationCallbacks
import app.order.OrderFacade
import screens.ScreenKeys
import app.melmeza.JaldaToOrderManager

class BundleSimpleStateActivity : BundleBaseActivity(), BundleBaseView,
  BundleSimpleStateView.BundleSimpleStateListener {

  private var mainContentContainer: ViewGroup? = null
  private var whiteFlap: View? = null
  private var loadProgress: ProgressBar? = null
  private var ordersButton: View? = null
  private var ordersCount: TextView? = null
  /**
   * True only between onResume and onPause; isScreenResumed returns it, which gates retryIfResumed
   * and isCallBackWaitDialogEnabled.
   */
  private var resumed: Boolean = false
  /**
   * Milliseconds that each flap scale animation in animateScale lasts.
   */
  private var animationDuration = 170L
  private var vibrator: Vibrator? = null
  /**
   * Set by setupDependencies; reading it before injection throws
   * UninitializedPropertyAccessException.
   */
  @Inject
  lateinit var presenter: BundleSimpleStateView
  @Inject
  lateinit var view: BundleSimpleStateMapView

  override fun applyLocation(consumer: LocationActivity.LocationConsumer?) {
    requestLocationWithCallback(consumer, true)
  }

  override fun getServerTime(): Long? {
    return getServerTimeMillis()
  }

  override fun loadData(listener: CrewSelectionListeners.Listener) {
    reloadData()
  }

  override fun showPhoneCallBackWait(type: PhoneCallBackWaitDialog.Type?, listener: PhoneCallBackWaitDialog.Listener?) {
    showPhoneCallBackWaitDialog(type, listener)
  }

  override fun showInsufficientFundsDialog(
    firstFlag: Boolean,
    secondFlag: Boolean,
    thirdFlag: Boolean,
    listener: InsufficientFundsDialog.Listener?
  ) {
    super.showInsufficientFundsDialog(firstFlag, secondFlag, thirdFlag, listener)
  }

  override fun showStatus(
    status: String?,
    fareAllowed: Boolean,
    isOrderAllowed: Boolean,
    listener: AttrErrorDialog.Listener?
  ) {
    super.showStatus(status, fareAllowed, isOrderAllowed, listener)
  }

  override fun showMessage(message: String) {
    showSnackbar(rootLayout, message, false)
  }

  override fun showMessageRes(resId: Int) {
    showMessageResource(rootLayout, resId, false)
  }

  /**
   * The white flap and the spinner always switch together, so the overlay is never shown without
   * its progress indicator.
   */
  override fun setProgressVisible(visible: Boolean) {
    whiteFlap?.visibility = if (visible) View.VISIBLE else View.GONE
    loadProgress?.visibility = if (visible) View.VISIBLE else View.GONE
  }

  override fun isScreenResumed(): Boolean {
    return resumed
  }

  override fun animateFlaps(show: Boolean) {
    companyLogoContainer?.let {
      // Visible flaps are animated either way, hidden ones only when shown; the end action sets the
      // final visibility.
      if (show || it.visibility == View.VISIBLE) {
        animateScale(it, show) { companyLogoContainer!!.visibility = if (show) View.VISIBLE else View.GONE }
      }
    }
    ordersButton?.let {
      if (show || it.visibility == View.VISIBLE) {
        animateScale(it, show) { ordersButton?.visibility = if (show) View.VISIBLE else View.GONE }
      }
    }
  }

  override fun refresh() {
    showWrongAuthDialog()
  }

  override fun openStartScreen() {
    MainActivity.launch(this)
  }

  override fun call() {
    onBackPressed()
  }

  override fun vibrate() {
    // hasVibrator skips devices without vibration hardware; the effect is a single 300 ms pulse at
    // amplitude 10 on the 1 to 255 scale.
    if (vibrator != null && vibrator!!.hasVibrator()) {
      vibrator?.vibrate(VibrationEffect.createOneShot(300, 10))
    }
  }

  /**
   * The stored callback fires at most once because it is cleared right after, then state is
   * refreshed before the activity finishes.
   */
  override fun closeWithResult() {
    pendingListener?.onDone()
    pendingListener = null
    presenter.refreshState()
    finish()
  }

  override fun openMain() {
    presenter.refreshState()
    MainActivity.open(this)
  }

  override fun reset() {
    stopLocationUpdates()
  }

  override fun updateOrdersCount(count: Int?) {
    // A null count is shown as 0.
    ordersCount?.let { updateCounterView(count ?: 0, it) }
  }

  /**
   * Unlike animateFlaps, this sets visibility at once with no animation.
   */
  override fun setFlapVisibleState(visible: Boolean) {
    companyLogoContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    ordersButton?.visibility = if (visible) View.VISIBLE else View.GONE
  }

  override fun retryIfResumed() {
    if (isScreenResumed()) {
      presenter.hideLoading()
    }
  }

  override fun onBackRequested() {
    handleBack()
  }

  override fun onEmptyHook() {
    // nop
  }

  // What the presenter asks of the screen besides the above.
  private var callBackStartedAt = 0L
  /**
   * Null until showCallBackWaitDialog first runs, so getCallBackSeconds and getCallBackTimeLeft
   * return null before then.
   */
  private var callBackWaitSeconds: Long? = null

  override fun refreshState() {
    presenter.loadState()
  }

  override fun hideStateMap() {
    presenter.hideStateMap()
  }

  override fun clearSelectedCrew() {
    JaldaToOrderManager.getInstance().setDraftOrderCrewInfo(null)
  }

  override fun showPaymentDialog(
    insufficientFunds: Boolean,
    canRefillByCard: Boolean,
    fromHistory: Boolean,
    listener: PaymentDialog.BundleListener?
  ) {
    PaymentDialog.show(this, insufficientFunds, canRefillByCard, listener)
  }

  override fun setCollapsedContentVisible(visible: Boolean) {
    setFlapVisibleState(visible)
  }

  override fun showOrderFinished() {
    DialogHelper.showSpTransportFinished(this) { updateOrdersCount() }
  }

  override fun showOrderCancelled() {
    DialogHelper.showOrderCancelDialog(this) { updateOrdersCount() }
  }

  override fun onOrderCanceled() {
    showMessageRes(R.string.finish_order_cancelled_warning_msg)
  }

  override fun showCallBackWaitDialog(type: PhoneCallBackWaitDialog.Type?, waitSeconds: Long) {
    callBackStartedAt = System.currentTimeMillis()
    callBackWaitSeconds = waitSeconds
    showPhoneCallBackWaitDialog(type, null)
  }

  override fun isCallBackWaitDialogEnabled(): Boolean = isScreenResumed()

  override fun getCallBackSeconds(): Long? = callBackWaitSeconds

  /**
   * Remaining seconds are the wait minus whole elapsed seconds; a 60 s wait shown 12.5 s ago gives
   * 60 - 12500 / 1000 = 60 - 12 = 48. The result goes negative once the wait has passed.
   */
  override fun getCallBackTimeLeft(): Long? = callBackWaitSeconds?.let {
    it - (System.currentTimeMillis() - callBackStartedAt) / 1000L
  }

  override fun showBlockedClient() {
    DialogHelper.showClientNoSpRightsError(this) { openMain() }
  }

  override fun showAppNotAvailable() {
    DialogHelper.showJaldaToNotAvailable(this) {
      openMain()
      finish()
    }
  }

  override fun setTimeLeft(minutes: Int) {
    // Shown in the title as hours and minutes until the crew arrives.
    title = android.text.format.DateUtils.formatElapsedTime(minutes * 60L)
  }

  override fun retryAttributeInput() {
    presenter.loadState()
  }

  override fun resetOrder() {
    JaldaToOrderManager.getInstance().resetOrderState()
  }

  override fun onCrewConfirmed() {
    vibrate()
  }

  override fun notifyOrderFinished(finished: Boolean) {
    if (finished) {
      updateOrdersCount()
    }
  }

  override fun hideKeyboard() {
    rootLayout?.let { hideKeyboard(it) }
  }

  override fun hideAddressKeyboard() {
    currentFocus?.let { hideKeyboard(it) }
  }

  // The screen events of the listener contract.
  private var crewSelectionListener: CrewSelectionListeners.CrewSelectionListener? = null

  override fun onItemSelected(itemId: Int) {
    // Only the toolbar home item is handled; other ids are ignored.
    if (itemId == android.R.id.home) {
      onBackRequested()
    }
  }

  override fun onRefresh() {
    presenter.loadState()
  }

  override fun onRetry() {
    presenter.loadState()
  }

  override fun onCancelClick() {
    presenter.refreshState()
  }

  override fun onMapClick() {
    hideKeyboard()
  }

  override fun onCheckChanged(isChecked: Boolean) {
    JaldaToOrderManager.getInstance().setDraftOrderIsRouteRequired(isChecked)
  }

  override fun onDurationSet(duration: Int?) {
    // A null duration leaves the draft order's duration as it was.
    duration?.let { JaldaToOrderManager.getInstance().setDraftOrderDuration(it) }
  }

  override fun onTextChanged(text: String?) {
    JaldaToOrderManager.getInstance().setDraftOrderComment(text)
  }

  override fun onCrewSelect(
    crewTypeSelectEnabled: Boolean,
    crewInitEnabled: Boolean,
    actuality: Boolean,
    listener: ConfirmDialog.Listener?
  ) {
    // Crew types are loaded only when selecting a crew type is enabled.
    if (crewTypeSelectEnabled) {
      presenter.loadCrewTypes()
    }
  }

  override fun onGpsToggle(gpsEnabled: Boolean) {
    view.setGpsEnabled(gpsEnabled)
  }

  override fun onPhoneCallBack(action: PhoneCallBackWaitDialog.Type?, listener: PhoneCallBackWaitDialog.Listener?) {
    showPhoneCallBackWait(action, listener)
  }

  override fun onAttributeError(
    priceId: String?,
    noTransport: Boolean,
    clientError: Boolean,
    listener: AttrErrorDialog.Listener?
  ) {
    showStatus(priceId, noTransport, clientError, listener)
  }

  override fun onBack() {
    onBackRequested()
  }

  override fun onOrderSubmit() {
    presenter.updateView()
  }

  override fun onClose() {
    // The crew selection listener is told before closeWithResult finishes the activity.
    crewSelectionListener?.onClose()
    closeWithResult()
  }

  override fun isConfirmed(): Boolean = presenter.isStateLoaded

  override fun onDetailsClick() {
    view.showDetails()
  }

  override fun onCreateOrder() {
    presenter.loadState()
  }

  /**
   * Null when JaldaToOrderManager has no current order.
   */
  override fun getOrderId(): Long? = JaldaToOrderManager.getInstance().getCurrentOrder()?.getId()

  override fun setCrewSelectionListener(listener: CrewSelectionListeners.CrewSelectionListener?) {
    crewSelectionListener = listener
  }

  override fun onSpecialToggle(isChecked: Boolean) {
    JaldaToOrderManager.getInstance().setActiveState(isChecked)
  }

  override fun onLocationRequested(action: LocationActivity.LocationConsumer?) {
    applyLocation(action)
  }

  override fun onMapReady() {
    presenter.updateView()
  }

  override fun onLayoutReady() {
    super.onLayoutReady()
  }

  override fun onDataReady() {
    super.onDataReady()
  }

  override fun onBackPressed() {
    // Back does nothing while the presenter's state is visible; otherwise state is refreshed and
    // the map hidden before the base class handles back.
    if (!presenter.isStateVisible) {
      presenter.refreshState()
      presenter.hideStateMap()
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Injected first: the refusal below leaves through openMain and onDestroy, which use the presenter.
    setupDependencies()

    // If bundles history may not be shown, setup stops here and the dialog's action opens the main
    // screen and finishes this one.
    if (!canShowBundlesHistory()) {
      DialogHelper.showJaldaToNotAvailable(this) {
        openMain()
        finish()
      }
      return
    }

    setMenuType(MenuActivity.MenuActivityMode.SELECT_CREW_ACTIVITY)
    initLayout(R.layout.activity_bundle_simple_state)
    bindViews()
    // Injection must precede the lines below, which use presenter and view.
    // The injected view takes over the container's id slot in the layout.
    mainContentContainer?.let { setViewById(it.id, view as View) }
    presenter.setListener(this)
    presenter.attachView(view)
    presenter.loadState()
    // Visibility is read right after loadState, so it reflects isStateLoaded at that moment; later
    // changes come through animateFlaps or setFlapVisibleState.
    ordersButton?.visibility = if (presenter.isStateLoaded) View.VISIBLE else View.GONE
    companyLogoContainer?.let { it.visibility = if (presenter.isStateLoaded) View.VISIBLE else View.GONE }
    initOrdersButton()
    updateOrdersCount()
    setSoftInputAdjustPan()

    // Init vibrator
    vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  }

  private fun initOrdersButton() {
    val t = findViewById<TextView>(R.id.orders_title)
    // The title is capped at a fraction of the screen width; a 1080 px screen gives 1080 / 2.75 =
    // 392.7, truncated to 392 px.
    val maxWidth = (ScreenUtils.getScreenWidth() / 2.75).toInt()
    t.maxWidth = maxWidth
    t.setText(R.string.orders_button_title)
    findViewById<View>(R.id.orders_clickable).setOnClickListener {
      // Opening the orders list also closes this screen.
      CurrentOrdersActivity.Launcher.start(this, ordersActivityType)
      finish()
    }
  }

  override fun onDestroy() {
    // The pending callback is dropped only when the activity is finishing, so it survives
    // destruction for a configuration change and a recreated instance can still fire it.
    if (isFinishing) {
      pendingListener = null
    }
    presenter.detachView()
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    // A new intent repeats the availability check from onCreate; if it passes, the map is shown
    // again and state is reloaded.
    if (!canShowBundlesHistory()) {
      DialogHelper.showJaldaToNotAvailable(this) {
        openMain()
        finish()
      }
      return
    }

    presenter.showStateMap()
    presenter.loadState()
  }

  override fun onPause() {
    super.onPause()
    resumed = false
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    // The screen router is told about this screen on every resume, with an empty argument Bundle.
    navigateToScreen()
  }

  override fun getEmptyToolbar(): Void? {
    return null
  }

  fun setupDependencies() {
    // Animation callbacks are built around this activity before presenter and view are injected.
    val component = BundleSimpleStateComponent.builder()
      .animationCallbacks(AnimationCallbacks(this))
      .build()
    component.inject(this)
  }

  private fun bindViews() {
    mainContentContainer = findViewById(R.id.main_content_container)
    // rootLayout is a base-class field that showMessage, showMessageRes and hideKeyboard read.
    rootLayout = findViewById(R.id.screen_root)
    whiteFlap = findViewById(R.id.white_flap)
    loadProgress = findViewById(R.id.load_progress)
    ordersButton = findViewById(R.id.orders_button)
    ordersCount = findViewById(R.id.orders_count)
  }

  /**
   * Both axes scale to 1 when showing and to 0 when hiding; lambda is the end action, so
   * visibility changes only after the scale finishes.
   */
  private fun animateScale(view: View, show: Boolean, lambda: Runnable) {
    if (show) {
      view.animate().scaleX(1f).scaleY(1f).setDuration(animationDuration).withEndAction(lambda)
    } else {
      view.animate().scaleX(0f).scaleY(0f).setDuration(animationDuration).withEndAction(lambda)
    }
  }

  private fun setSoftInputAdjustPan() {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
  }

  private fun navigateToScreen() {
    presenter.screenRouter.onScreenShown(
      this,
      ScreenKeys.BUNDLE_SIMPLE_STATE,
      BundleSimpleStateActivity::class.java,
      Bundle()
    )
  }

  private fun computeOrdersCount(): Int {
    // The count is OrderFacade's orders plus JaldaToOrderManager's cache size; 2 orders and 1
    // cached entry give 3.
    return OrderFacade.getInstance().getOrdersCount(true) + JaldaToOrderManager.getInstance()
      .getCacheSize()
  }

  private fun updateOrdersCount() {
    ordersCount?.let {
      val count = computeOrdersCount()
      updateCounterView(count, it)
    }
  }

  companion object {
    /**
     * Static, so it outlives any one activity instance: open sets it, and closeWithResult or a
     * finishing onDestroy clears it.
     */
    private var pendingListener: BaseActivity.Callback? = null

    @JvmStatic
    fun open(context: Context?, listener: BaseActivity.Callback?) {
      // A null context returns before pendingListener is replaced, so an earlier callback stays in
      // place.
      if (context == null) return
      pendingListener = listener
      val intent = Intent(context, BundleSimpleStateActivity::class.java)
      context?.startActivity(intent)
    }
  }
}
