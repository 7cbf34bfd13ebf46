/*
 * Builds the settings screen as a view that inflates its layout into itself and exposes the
 * SettingsScreenView setters that configure each row. Construction runs initView, which inflates
 * the layout, binds every child field except topBarView, forwards overlay clicks and sets up
 * overscroll, so the setters work only after construction. Rows are either link views with an
 * arrow, title, subtitle and click callback, or checkbox switches with a title, description and
 * switch listener. The screen alternates between the scrollable list and the light mode selector:
 * setDarkMode shows the selector and hides the list, and showLogoutDialog does the reverse.
 */
package app.settings.inject

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.NestedScrollView
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.settings.SettingsScreenView
import com.zenrenix.taxophone.ui.settings.views.LightModeSelectView
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Every setter replaces the row's earlier listener with the new callback, so calling a setter
 * again rebinds the row rather than adding a second handler.
 */
class SettingsView(
    context: Context
) : OverScrollBaseView(context), SettingsScreenView {

    /**
     * Scroll root that receives overscroll handling and is hidden whenever the light mode selector
     * is shown.
     */
    private lateinit var container: NestedScrollView
    private lateinit var changeCityView: LinkToOtherViewView
    /**
     * Overlay view whose clicks are forwarded to changeCityView; setFirstItem keeps its visibility
     * in step with that link.
     */
    private lateinit var changeCityClickable: View
    private lateinit var changeLanguageView: LinkToOtherViewView
    private lateinit var changeLanguageClickable: View
    private lateinit var navigationItem: TaxophoneCheckbox
    private lateinit var pushInfoItem: TaxophoneCheckbox
    private lateinit var mailInfoItem: TaxophoneCheckbox
    private lateinit var smsNotifyItem: TaxophoneCheckbox
    private lateinit var callsNotifyItem: TaxophoneCheckbox
    private lateinit var codeResetView: LinkToOtherViewView
    private lateinit var codeResetClickable: View
    private lateinit var codeResetDivider: View
    private lateinit var dayNightView: LinkToOtherViewView
    private lateinit var dayNightClickable: View
    private lateinit var dayNightDivider: View
    private lateinit var lightModeSelectView: LightModeSelectView
    /**
     * Assigned only in setupTopBar, so setTitle before setupTopBar throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBarView: TopBarView

    /**
     * Must run after the layout is added, because findViewById searches only this view's own
     * hierarchy.
     */
    private fun bindViews() {
        with(this){
        container = findViewById(R.id.scrollable_container)
        changeCityView = findViewById(R.id.layout_settings_change_city)
        changeCityClickable = findViewById(R.id.layout_settings_change_city_clickable)
        changeLanguageView = findViewById(R.id.layout_settings_change_language)
        changeLanguageClickable = findViewById(R.id.layout_settings_change_language_clickable)
        navigationItem = findViewById(R.id.layout_settings_geo_location)
        pushInfoItem = findViewById(R.id.layout_settings_push_info)
        mailInfoItem = findViewById(R.id.layout_settings_mail_info)
        smsNotifyItem = findViewById(R.id.layout_settings_disable_sms)
        callsNotifyItem = findViewById(R.id.layout_settings_disable_calls)
        codeResetView = findViewById(R.id.layout_settings_code_reset)
        codeResetClickable = findViewById(R.id.layout_settings_code_reset_clickable)
        codeResetDivider = findViewById(R.id.divider_7)
        dayNightView = findViewById(R.id.day_night_change_anchor)
        dayNightClickable = findViewById(R.id.day_night_change_anchor_clickable)
        dayNightDivider = findViewById(R.id.divider_8)
        lightModeSelectView = findViewById(R.id.light_mode_select_view)    }
    }

    /**
     * Posting performClick defers the forwarded click until the current touch event has finished
     * dispatching.
     */
    private fun setClickListeners() {
        with(this) {
        // Clicks on the overlay areas are forwarded to the underlying link views
        changeCityClickable.setOnClickListener { view ->
            view.post { changeCityView.clickable.performClick() }
        }
        changeLanguageClickable.setOnClickListener { view ->
            view.post { changeLanguageView.clickable.performClick() }
        }
    }    }

    /**
     * Inflating with attachToRoot false and then calling addView adds the layout root as this
     * view's child.
     */
    private fun initView() {
        with(this){
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_settings_view, this, false)
            .also(::addView)

        bindViews()
        setClickListeners()
        // Comes after bindViews because container is lateinit and must be bound before it is
        // passed on.
        configureOverScroll(container)    }
    }

    /**
     * Running in the constructor means every bound field exists before any interface setter can be
     * called.
     */
    init {
        initView()
    }

    /**
     * Intentionally empty; this view holds no deferred updates to flush.
     */
    override fun applyPendingUpdates() {}

    /**
     * Styles the city link and wires its click to onChangeCity; visible=false hides both the link
     * and its overlay so no hidden area still catches taps.
     */
    override fun setFirstItem(onChangeCity: () -> Unit, visible: Boolean) {
        with(changeCityView) {
            setArrowColor(R.color.accent)
            applyStyle()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onChangeCity() }
            updateView()
            setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
        changeCityClickable.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Same link setup for the code reset row; visibility switches the link, its divider and its
     * overlay together so no orphan divider remains.
     */
    override fun setSecondItem(onCodeReset: () -> Unit, visible: Boolean) {
        with(codeResetView) {
            setArrowColor(R.color.accent)
            applyStyle()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onCodeReset() }
            updateView()
        }
        if (visible) {
            codeResetView.setVisibility(View.VISIBLE)
            codeResetDivider.setVisibility(View.VISIBLE)
            codeResetClickable.setVisibility(View.VISIBLE)
        } else {
            codeResetView.setVisibility(View.GONE)
            codeResetDivider.setVisibility(View.GONE)
            codeResetClickable.setVisibility(View.GONE)
        }
    }

    /**
     * Drives the SMS notification switch. When visible is false it only hides the row and returns,
     * keeping any earlier listener and checked state. For example visible=true, active=false shows
     * the row disabled with the switch at checked.
     */
    override fun setThemeItems(
        onChange: (Boolean) -> Unit, checked: Boolean, visible: Boolean, active: Boolean
    ) {
        if (!visible) {
            smsNotifyItem.setVisibility(View.GONE)
            return
        }
        with(smsNotifyItem) {
            setTitleText(R.string.settings_sms_notify_title)
            setTitleStyleBold(true)
            setDescText(R.string.settings_sms_notify_desc)
            setEnabled(active)
            setChecked(checked)
            setVisibility(View.VISIBLE)
            setSwitchListener { onChange(it) }
        }
    }

    override fun setMailInfoItemState(enablement: Boolean) {
        mailInfoItem.setEnabled(enablement)
    }

    override fun setChangeLanguageTitle(titleRes: Int) {
        changeLanguageView.setTextResource(titleRes)
    }

    override fun setChangeLanguageSubtitle(subtitle: String) {
        changeLanguageView.setSubtitle(subtitle)
    }

    override fun setChangeCityTitle(titleRes: Int) {
        // Resource id 0 is never a valid Android resource, so passing 0 keeps the current title.
        if (titleRes != 0) changeCityView.setTextResource(titleRes)
    }

    override fun setChangeCitySubtitle(subtitle: String) {
        changeCityView.setSubtitle(subtitle)
    }

    override fun setChangeCodeResetTitle(titleRes: Int) {
        // Same rule as the city title: 0 leaves the existing code reset title in place.
        if (titleRes != 0) codeResetView.setTextResource(titleRes)
    }

    override fun setChangeCodeResetSubTitle(subtitle: String) {
        codeResetView.setSubtitle(subtitle)
    }

    /**
     * Drives the calls notification switch by the same rules as setThemeItems: hidden rows return
     * early, and visible rows are enabled by active.
     */
    override fun setMapItems(
        onChange: (Boolean) -> Unit, checked: Boolean, visible: Boolean, active: Boolean
    ) {
        if (!visible) {
            callsNotifyItem.setVisibility(View.GONE)
            return
        }
        with(callsNotifyItem) {
            setTitleText(R.string.settings_calls_notify_title)
            setTitleStyleBold(true)
            setDescText(R.string.settings_calls_notify_desc)
            setEnabled(active)
            setChecked(checked)
            setVisibility(View.VISIBLE)
            setSwitchListener { onChange(it) }
        }
    }

    /**
     * Configures the geolocation switch; unlike the other switches it never changes visibility or
     * enabled state.
     */
    override fun setCityItem(onChangeNav: (Boolean) -> Unit, checked: Boolean) {
        with(navigationItem) {
            setTitleText(R.string.gps_request)
            setTitleStyleBold(true)
            setDescText(R.string.gps_request_description)
            setChecked(checked)
            setSwitchListener { onChangeNav(it) }
        }
    }

    /**
     * Here the visible flag controls only whether the push switch is enabled; the row itself stays
     * shown.
     */
    override fun setNotifyItems(onChangePush: (Boolean) -> Unit, checked: Boolean, visible: Boolean) {
        with(pushInfoItem) {
            setTitleText(R.string.push_request)
            setTitleStyleBold(true)
            setDescText(R.string.push_request_description)
            setChecked(checked)
            setEnabled(visible)
            setSwitchListener { onChangePush(it) }
        }
    }

    /**
     * The switch listener is attached only when active is true, while clickable, focusable and
     * enabled all follow active, and visible picks VISIBLE or GONE.
     */
    override fun setDisplayItems(
        onChangeMailInfo: (Boolean) -> Unit, checked: Boolean, visible: Boolean, active: Boolean
    ) {
        with(mailInfoItem) {
            setTitleText(R.string.about_company_activity_mail_informing)
            setTitleStyleBold(true)
            setDescText(R.string.about_company_activity_mail_informing_comment)
            setChecked(checked)
            // With active false no new listener is set, so whatever listener was attached earlier
            // stays in place.
            if (active) setSwitchListener { onChangeMailInfo(it) }
            setClickable(active)
            setFocusable(active)
            setEnabled(active)
            setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Configures the day and night link with a fixed title and the given click callback; visible
     * toggles the link, divider 8 and its overlay together.
     */
    override fun setLogoutItem(onDayNightClick: () -> Unit, visible: Boolean) {
        with(dayNightView) {
            setArrowColor(R.color.accent)
            applyStyle()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onDayNightClick() }
            setTextResource(R.string.day_night_sittings_title)
            updateView()
        }
        if (visible) {
            dayNightView.setVisibility(View.VISIBLE)
            dayNightDivider.setVisibility(View.VISIBLE)
            dayNightClickable.setVisibility(View.VISIBLE)
        } else {
            dayNightView.setVisibility(View.GONE)
            dayNightDivider.setVisibility(View.GONE)
            dayNightClickable.setVisibility(View.GONE)
        }
    }

    /**
     * The when is used as a value, so it must cover every DarkMode constant, and adding a new
     * constant stops compilation until a subtitle is mapped for it.
     */
    override fun setChangeDayNightSubtitle(darkMode: DarkMode) {
        val subtitle = when (darkMode) {
            DarkMode.WHITE -> context.getString(R.string.day_night_sittings_msg_day)
            DarkMode.DARK -> context.getString(R.string.day_night_sittings_msg_night)
            DarkMode.SYSTEM -> context.getString(R.string.day_night_sittings_msg_system)
        }
        // Title is set again so the row reads correctly even if setLogoutItem has not run yet.
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.setSubtitle(subtitle)
    }

    override fun setCallsNotifyItemState(active: Boolean) {
        callsNotifyItem.setEnabled(active)
    }

    override fun setSMSNotifyItemState(active: Boolean) {
        smsNotifyItem.setEnabled(active)
    }

    /**
     * Stores the passed top bar and sets it up with the settings title and white button styles;
     * with a null callback the back click does nothing.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        this.topBarView = topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_settings))
            applyTitle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { callback?.call() }
            setActionButtons(true,false)
            redraw()
        }

    }

    /**
     * Needs setupTopBar to have run first; redraw is called so the new title is shown right away.
     */
    override fun setTitle(titleRes: Int) {
        topBarView.setTitle(context.getString(titleRes))
        topBarView.redraw()
    }

    /**
     * Returns from the light mode selector to the settings list, reversing setDarkMode.
     */
    override fun showLogoutDialog() {
        lightModeSelectView.visibility = View.GONE
        container.visibility = View.VISIBLE
    }

    /**
     * Configures the change language link and routes its click to onChangeLanguage.
     */
    override fun setBackAction(onChangeLanguage: () -> Unit) {
        with(changeLanguageView) {
            applyStyle()
            setArrowColor(R.color.accent)
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onChangeLanguage() }
            updateView()
        }
    }

    /**
     * selectedMode is assigned before populateOptions so the rebuilt options reflect the current
     * selection; the list is then hidden in favour of the selector.
     */
    override fun setDarkMode(selected: DarkMode) {
        lightModeSelectView.selectedMode = selected
        lightModeSelectView.populateOptions()
        lightModeSelectView.visibility = View.VISIBLE
        container.visibility = View.GONE
    }

    /**
     * A wrapper listener is installed even when listener is null, in which case selections are
     * ignored.
     */
    override fun setColorModeListener(listener: ((DarkMode) -> Unit)?) {
        lightModeSelectView.listener = (object : LightModeSelectView.OnModeSelectedListener {
            override fun onModeSelected(mode: DarkMode) {
                listener?.invoke(mode)
            }
        })
    }
}
