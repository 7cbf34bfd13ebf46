/*
 * Shows an order's status area as either a crew info panel or a status text line, chosen on each
 * refresh by whether the acceleration helper applies to the order. The constructor inflates the
 * layout, injects the time and locale providers and binds the child views. refresh then sets
 * visibility, content and the recorded state. The height getters measure whichever part is
 * visible, and the crew panel shares this view's disposables container.
 */
package app.bundle.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.dialogs.AccelerationHelper
import app.dialogs.OrderStatusText
import app.injection.OrderBaseView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.select_crew.ComboCrewInfoView
import com.zenrenix.taxophone.view.view.select_crew.DoubleLineViewPlaceholder
import javax.inject.Inject
import locale.LocaleProvider
import time.TimeProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable

class BundleStateView(context: Context) : OrderBaseView(context) {

    enum class ViewState {
        STATE_ONLY,
        STATE_CREW
    }

    private var infoMessageView: TextView? = null
    private var placeholder: DoubleLineViewPlaceholder? = null
    private var crewInfoView: ComboCrewInfoView? = null
    private var disposables: CompositeDisposable? = null
    /**
     * Records which branch the last refresh took; null while no order is set.
     */
    private var state: ViewState? = null

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var localeProvider: LocaleProvider

    private fun isCrewRequired(): Boolean {
        return AccelerationHelper.isApplicable(order)
    }

    init {
        initView()
    }

    private fun initView() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_bundle_state_view, this, false)
                .apply {
                    injectDependencies()
                    disposables = CompositeDisposable()
                    addView(this)
                    bindViews()
                    setupListeners()
                }
    }

    private fun bindViews() {
        infoMessageView = findViewById(R.id.info_message)
        placeholder = findViewById(R.id.double_line_placeholder)
        crewInfoView = findViewById(R.id.available_crews_info_view)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundleStateView(this)
    }

    private fun setupListeners() {
    }

    override fun releaseDisposables() {
        disposables?.dispose()
        disposables = null
    }

    fun getInfoTextHeight(): Int = ViewLayoutUtils.measureHeight(infoMessageView)

    /**
     * Measures the crew panel when it is visible and the status text otherwise. With no order,
     * both parts are gone and the text height is used.
     */
    fun getItemHeight(): Int {
        return if (crewInfoView?.visibility == View.VISIBLE) {
            getItemHeightForSelection()
        } else {
            getInfoTextHeight()
        }
    }

    fun getItemHeightForSelection(): Int = ViewLayoutUtils.measureHeight(crewInfoView)

    /**
     * The panel is made non-clickable whenever an order is set. When a crew applies, the panel
     * gets the shared disposables before its content and then refreshes itself; otherwise the text
     * comes from the order's status. The placeholder is hidden in every branch.
     */
    override fun refresh() {
        if (order != null) {
            crewInfoView?.clickAcceptable = false
            if (isCrewRequired()) {
                crewInfoView?.visibility = View.VISIBLE
                crewInfoView?.disposables = disposables
                crewInfoView?.content = order
                crewInfoView?.refresh()
                infoMessageView?.visibility = View.GONE
                state = ViewState.STATE_CREW
            } else {
                infoMessageView?.visibility = View.VISIBLE
                crewInfoView?.visibility = View.GONE
                infoMessageView?.text =
                    OrderStatusText.getJaldaToStatusText(order, context, timeProvider, localeProvider)
                state = ViewState.STATE_ONLY
            }
            placeholder?.visibility = View.GONE
        } else {
            infoMessageView?.visibility = View.GONE
            placeholder?.visibility = View.GONE
            crewInfoView?.visibility = View.GONE
            state = null
        }
    }

    /**
     * Clears rather than disposes, so the container, also held by the crew panel, stays usable if
     * the view is attached again.
     */
    override fun onDetachedFromWindow() {
        disposables?.clear()
        super.onDetachedFromWindow()
    }
}
