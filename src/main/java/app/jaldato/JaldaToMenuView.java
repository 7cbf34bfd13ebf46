/*
 * Shows the transport items offered for an order next to its departure time, and loads them
 * through the JaldaToOrderManager singleton, whose bundle, work type and flags it reads and writes
 * along with the OrderFacade order. A load starts in refreshState or reloadBundle, runs on the io
 * scheduler and returns on the main thread to onBundleLoaded or onBundleError; both hide the
 * progress bar, and a loaded bundle also reports readiness to the Listener. When a loaded bundle
 * reports failure and gives a nearest available time, a button offers that time, and tapping it
 * moves the order's departure time and loads again. All subscriptions share one
 * CompositeDisposable, which is cleared on detach.
 */
package app.jaldato;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.Transition;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.client.ClientInfoRepository;
import app.crew.TransportAdapter;
import alerts.AlertDialogs;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import logging.ErrorLogger;

import time.TimeProvider;
import androidx.transition.AutoTransition;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Serves as the adapter's TransportListener: onItemSelected removes the tapped item from the
 * manager's bundle and reloads, while onItemDeselected hands the item to the Listener and moves
 * the flow to work time selection.
 */
public class JaldaToMenuView extends OverScrollBaseView implements TransportAdapter.TransportListener {

    /**
     * Receives this view's results; onStateChanged carries whether the order may proceed past this
     * step, and onRequestSelected asks the host to switch to another order step.
     */
    public interface Listener {
        void onRequestSelected(OrderStep step);

        void onStateChanged(boolean isReady);

        void onTransportItemSelected(TransportItem item);
    }

    private TransportAdapter transportAdapter;
    private RecyclerView transportRecycler;
    private TextView workTimeView;
    private TextView titleView;
    private ConstraintLayout rootView;
    private Button techAvailabilityButton;
    private ProgressBar progressBar;
    private Group availableStatusGroup;

    /**
     * Holds the bundle observer and every load subscription; clear() drops them all but leaves the
     * container usable, so a later refreshState can subscribe again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * May stay null; every use in this class checks it first.
     */
    private Listener listener;

    public JaldaToMenuView(Context context) {
        super(context);
        initView();
    }

    /**
     * Decides whether a load is needed: only a saved bundle with an empty item list yields false,
     * while a missing or unsaved bundle yields true, so a load runs whenever nothing has been
     * saved yet.
     */
    private boolean hasTransportItems() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        CarsForOrderBundle bundle = manager.getTransportBundle();
        // Проверяем, сохранены ли данные
        if (bundle != null && manager.isBundleSaved()) {
            // Если данные сохранены, используем список машин
            return !bundle.getTransportItems().isEmpty();
        } else {
            // Если данные не сохранены, возвращаем true
            return true;
        }
    }

    /**
     * onBundleError passes null here, so the listener hears nothing on failure, but the progress
     * bar is hidden in both cases.
     */
    private void notifyBundleState(@Nullable CarsForOrderBundle bundle) {
        if (listener != null && bundle != null) {
            listener.onStateChanged(bundle.isSuccess());
        }

        progressBar.setVisibility(GONE);
    }

    private void logError(@NonNull Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the manager's bundle into a successful state with no items and no nearest time; it
     * expects the manager to hold a non-null bundle.
     */
    private void resetBundle() {
        CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();
        bundle.setSuccess(true);
        bundle.setTransportItems(new ArrayList<>());
        bundle.clearNearestAvailableTime();
    }

    private void updateDepartureText() {
        workTimeView.setText(DateUtils.toDisplayText(getDateTimeString()));
    }

    /**
     * Shown only when the context is an AppCompatActivity; its OK button runs confirmOrder, which
     * copies the bundle's time and duration into the order.
     */
    private void showParamsChangedDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.special_transport_params_changed_msg)
                    .setPositiveButton(R.string.app_ok, this::confirmOrder)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    /**
     * Each call adds one more subscription to the manager's bundle dispatcher until detach clears
     * them; emissions arrive on the main thread and only raise the params-changed dialog.
     */
    private void observeBundle() {
        Disposable disposable = JaldaToOrderManager.getInstance().getBundleDispatcher()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSpecialParamsChanged, ErrorLogger.getInstance()::log);

        disposables.add(disposable);
    }

    /**
     * The availability group stays hidden for a missing or successful bundle; for a failed one it
     * is shown only when a nearest time is given, and otherwise keeps the GONE state reloadBundle
     * set before loading.
     */
    private void updateAvailabilityView(CarsForOrderBundle bundle) {
        if (bundle == null || bundle.isSuccess()) {
            availableStatusGroup.setVisibility(GONE);
            return;
        }
        if (!TextUtils.isEmpty(bundle.getNearestAvailableTime())) {
            availableStatusGroup.setVisibility(VISIBLE);
            showTechAvailabilityText();
            bindTechAvailabilityButton(bundle);
        }
    }

    /**
     * Copies the server's start time and duration into the order: the departure time only when a
     * start time string is present and parses, the duration only when non-zero, so a zero duration
     * keeps the work type's current value.
     */
    private void applyBundleToOrder() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();

        CarsForOrderBundle bundle = manager.getTransportBundle();
        if (bundle != null) {
            Calendar departureTime = null;
            Integer duration = null;
            if (bundle.getStartTimeFromTM() != null) {
                departureTime = DateUtils.parseCalendar(bundle.getStartTimeFromTM());
            }
            if (bundle.getDuration() != 0) {
                duration = bundle.getDuration();
            }

            if (departureTime != null) {
                orderFacade.getOrder().setDepartureTime(departureTime.getTime());
            }
            if (duration != null) {
                manager.getWorkType().setDuration(duration);
            }
        }
    }

    private void refreshDateTime() {
        updateDepartureText();
    }

    /**
     * Converts the order's departure time into the order's departure zone and formats it with the
     * work type's duration; a missing date or work type gives an empty string.
     */
    private String getDateTimeString() {
        Date date = OrderFacade.getInstance().getOrder().getDepartureTimeInDateFormat();
        if (date != null) {
            WorkType workType = JaldaToOrderManager.getInstance().getWorkType();
            if (workType != null) {
                TaxophoneTimeZone timeZone = OrderFacade.getInstance().getOrder().getDepartureTimezone();
                int duration = workType.getDuration();
                Calendar dateFromZone = TimeProvider.getInstance().toZoneCalendar(date, timeZone);
                return DateUtils.formatTimeWithDuration(dateFromZone.getTime(), duration, true);
            }
        }
        return "";
    }

    /**
     * Builds the button label from the nearest available time, shifted into the order's zone, plus
     * the work duration; an IllegalArgumentException is logged and gives an empty label, as does a
     * missing work type.
     */
    private String formatNearestTime(CarsForOrderBundle bundle) {
        if (bundle != null) {
            try {
                Calendar c = getNearestCalendarInZone(bundle);
                WorkType workType = JaldaToOrderManager.getInstance().getWorkType();
                if (workType != null) {
                    int duration = workType.getDuration();
                    return DateUtils.formatTimeWithDuration(c.getTime(), duration, false);
                }

            } catch (IllegalArgumentException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        return "";
    }

    @NonNull
    private Calendar getNearestCalendarInZone(CarsForOrderBundle bundle) {
        Calendar nearestAvailableCalendar = bundle.getNearestAvailableCalendar();
        TaxophoneTimeZone nearestAvailableTimeZone = bundle.getTaxophoneTimeZone();
        TaxophoneTimeZone workTimeZone = OrderFacade.getInstance().getOrder().getDepartureTimezone();
        // When zones differ the calendar moves by the offset difference in minutes; for example an
        // order zone offset of 180 and a bundle zone offset of 120 add 60 minutes.
        if (!workTimeZone.equals(nearestAvailableTimeZone)) {
            int minutes = workTimeZone.getOffset() - nearestAvailableTimeZone.getOffset();
            nearestAvailableCalendar.add(Calendar.MINUTE, minutes);
        }
        return nearestAvailableCalendar;
    }

    /**
     * Inflation must come before bindViews since every lookup needs the inflated children, and the
     * adapter must exist before setupRecycler attaches it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);
        bindViews();

        setTitleText();
        setupAdapter();
        setupRecycler();
    }

    private void setupAdapter() {
        transportAdapter = new TransportAdapter(getContext());
        transportAdapter.setListener(this);
    }

    private void animateLayoutChange() {
        // Animates only when the view is actually shown, so changes made while hidden apply at
        // once.
        if (isShown()) {
            Transition transition = new AutoTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    /**
     * Both text views are looked up by id on each call instead of being kept in fields.
     */
    private void showTechAvailabilityText() {
        ((TextView) findViewById(R.id.tech_availability_msg))
                .setText(R.string.special_transport_create_order_tech_availability_msg);
        ((TextView) findViewById(R.id.tech_availability_comment))
                .setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    private void bindTechAvailabilityButton(CarsForOrderBundle bundle) {
        techAvailabilityButton.setText(formatNearestTime(bundle));
        // The click handler captures this bundle, so a tap uses the nearest time of the bundle
        // shown when the button was bound.
        techAvailabilityButton.setOnClickListener(v -> onTechTimeClicked(bundle, v));
    }

    private void setupRecycler() {
        transportRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        transportRecycler.setAdapter(transportAdapter);
    }

    private void setTitleText() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    /**
     * Replaces the adapter's items and redraws the whole list; reloadBundle passes null and detach
     * passes an empty list.
     */
    private void updateTransportList(List transportItems) {
        transportAdapter.setItems(transportItems);
        transportAdapter.notifyDataSetChanged();
    }

    /**
     * The transition is started before the list and availability views change so that it captures
     * both changes.
     */
    private void showLoadedBundle(CarsForOrderBundle bundle) {
        animateLayoutChange();
        updateTransportList(bundle.getTransportItems());
        updateAvailabilityView(bundle);
    }


    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        transportRecycler = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);
        // The availability group starts hidden until a failed bundle with a nearest time shows it.
        availableStatusGroup.setVisibility(GONE);
    }


    /**
     * Accepts the nearest time only inside the pre-order window, inclusive at both ends, whose
     * upper limit depends on the current client's JaldaTo crew type; then it sets the departure
     * time, redraws the text, notifies the manager and loads again. A time outside the window
     * changes nothing.
     */
    private void onTechTimeClicked(CarsForOrderBundle bundle, View v) {
        try {
            Calendar nearest = getNearestCalendarInZone(bundle);

            Calendar minDate = MenuSelectPreOrderView.PreOrderDates.getMinDate();
            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            Calendar maxDate = MenuSelectPreOrderView.PreOrderDates.getMaxDate(
                    false,
                    CrewTypeRepository.getInstance().getJaldaToType(info));


            if (nearest != null && nearest.compareTo(minDate) >= 0 && nearest.compareTo(maxDate) <= 0) {
                OrderFacade.getInstance().getOrder().setDepartureTime(nearest.getTime());
                updateDepartureText();
                JaldaToOrderManager.getInstance().onDepartureTimeChanged();
                reloadBundle();
            }
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    /**
     * The listener hears the bundle's state before the list and availability views are redrawn.
     */
    private void onBundleLoaded(CarsForOrderBundle bundle) {
        notifyBundleState(bundle);
        showLoadedBundle(bundle);
    }

    /**
     * An unauthorized error is passed to the hosting DialogsActivity when there is one; any error
     * then hides the progress bar without reporting a state to the listener.
     */
    private void onBundleError(Throwable err) {
        if (err instanceof AuthErrors.UnauthorizedException && getContext() instanceof DialogsActivity) {
            ((DialogsActivity) getContext()).onUnauthorized();
        }

        ErrorLogger.getInstance().log(err);
        notifyBundleState(null);
        logError(err);
    }

    /** The menu is shown with the transport bundle loaded for the order. */
    private boolean isLoadSuccessful() {
        return isShown() && JaldaToOrderManager.getInstance().getTransportBundle() != null;
    }

    /**
     * The emitted bundle is not used; when confirmed, the dialog's action reads the manager's
     * current bundle instead.
     */
    private void onSpecialParamsChanged(CarsForOrderBundle bundle) {
        showParamsChangedDialog();
    }

    /**
     * If a load may yield items, hides the availability group and loads asynchronously. Otherwise
     * it empties the list, resets the bundle to a successful empty state and reports the step as
     * ready without any network call.
     */
    private void reloadBundle() {
        if (hasTransportItems()) {
            availableStatusGroup.setVisibility(GONE);
            Disposable disposable = JaldaToOrderManager.getInstance().loadCarsForOrderAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundleLoaded, this::onBundleError);

            disposables.add(disposable);
        } else {
            availableStatusGroup.setVisibility(GONE);
            progressBar.setVisibility(View.GONE);
            updateTransportList(null);
            resetBundle();

            // Оповещаем, что у бриджа состояние = true
            if (listener != null) {
                listener.onStateChanged(true);
            }
        }
    }

    /**
     * Back goes to the special transport request step only with a listener and a bundle loaded
     * while shown; false leaves back handling to the caller.
     */
    public boolean handleBack() {
        if (listener != null && isLoadSuccessful()) {
            listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Applies the bundle's time and duration to the order first, so the redrawn departure text
     * shows the new values.
     */
    public void confirmOrder() {
        applyBundleToOrder();
        refreshDateTime();
    }

    /**
     * The progress bar is shown first; in the no-items path reloadBundle hides it again straight
     * away.
     */
    public void restartLoading() {
        showProgress();
        reloadBundle();
    }

    /**
     * Marks the order as created even when there is no bundle or nothing is removed; a reload
     * follows only when the bundle has items and a non-null item was given.
     */
    @Override
    public void onItemSelected(@Nullable TransportItem item) {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

        manager.setOrderCreated(true);
        CarsForOrderBundle bundle = manager.getTransportBundle();
        if (bundle == null) return;

        if (!bundle.getTransportItems().isEmpty() && item != null) {

            manager.removeTransportItem(item);

            showProgress();
            reloadBundle();
        }
    }

    /** Each time the view is attached its state is loaded again; detaching clears the subscriptions. */
    @Override
    public void onViewReady() {
        super.onViewReady();
        refreshState();
    }

    /**
     * Subscribes, shows progress, starts a load and redraws the departure text, then reports
     * readiness from the bundle held now, before the new load ends: ready when there is nothing to
     * load, not ready with no bundle, else ready only for a successful bundle with items.
     */
    protected void refreshState() {

        observeBundle();
        showProgress();
        reloadBundle();
        updateDepartureText();


        if (listener == null) return;

        if (!hasTransportItems()) {
            listener.onStateChanged(true);
        } else {
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();
            if (bundle != null) {
                List<TransportItem> items = bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess() && !items.isEmpty());
            } else {
                listener.onStateChanged(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are cleared first so no load result reaches the views after detach; then
        // the list is emptied, Glide's memory cache cleared and the step reported as ready.
        disposables.clear();
        updateTransportList(new ArrayList<>());

        Glide.get(getContext()).clearMemory();

        // Оповещаем, что у бриджа состояние = true
        if (listener != null) {
            listener.onStateChanged(true);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Обновите состояние здесь, но НЕ перезагружайте bundle
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();
            if (bundle != null && listener != null) {
                bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess());
            }
        }
    }

    @Override
    public void onItemDeselected(TransportItem item) {
        if (listener != null) {
            listener.onTransportItemSelected(item);
            listener.onRequestSelected(OrderStep.SELECTING_WORK_TIME);
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }

    // The bottom panel opens the menu of available transport and has it redrawn.
    public void open() {
        setVisibility(VISIBLE);
        refresh();
    }

    /**
     * Runs the same refresh as open without changing visibility.
     */
    public void update() {
        refresh();
    }
}
