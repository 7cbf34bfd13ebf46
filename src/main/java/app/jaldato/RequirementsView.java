/*
 * Shows and edits the requirement list of a special transport order in a RecyclerView, working on
 * either the uncreated order or a set JaldaToOrder2 according to workMode. refreshContent rebuilds
 * the adapter and loads the crew type's requirements, applies stored order states and hides
 * filtered ids, then saves the result as the baseline in changedRequirements. Picker and list
 * dialogs write values back into adapter items, and onRequirementChanged records each edit; in
 * created-order mode it also pushes the edit to RequirementsManager and the order right away.
 * Order-state and VTM events mark the list for reload, and saveChanges persists the tracked copies
 * for the crew type.
 */
package app.jaldato;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.main_menu.MenuPageItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.settings.CrewTypeRepository;

import app.crew.RequirementsAdapter;

import requirements.RequirementsManager;

import app.dialogs2.AttributeListDialog;
import app.dialogs2.DateTimePickerDialog;
import app.dialogs2.AuthCodeDialog;

import app.melmeza.JaldaToOrderManager;

import time.TimeProvider;

import location.LocationProvider;

import app.order.OrderFacade;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import decorations.DrawableDividerDecoration;

/**
 * Requirement list page for special transport orders. It edits either the uncreated order or an
 * existing JaldaToOrder2, depending on workMode.
 */
public class RequirementsView extends MenuPageItem implements AttributeListDialog.AttributeListListener, RequirementsAdapter.RequirementsAdapterListener {

    /**
     * Shared with the adapter and filled by observeOrderLoaded; onDetachedFromWindow clears it
     * rather than disposing it, so a later attach can add new subscriptions to the same container.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Requirements taken out by filterHiddenRequirements because their id is in the OrderFacade
     * list; applyCrewRequirements either appends them back or hands them to RequirementsManager.
     * Emptied on every order-state or VTM event.
     */
    private final List<Requirement> pendingRequirements = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView titleView;
    private RequirementsAdapter adapter;

    /**
     * Kept apart from subscriptions so the VTM stream outlives detach; only releaseDisposable ends
     * it.
     */
    private Disposable loadSubscription;

    private RequirementsListener listener;
    /**
     * Gates every onScrollChanged call; set false on detach so a detached page stops reporting
     * scroll state.
     */
    private boolean active;

    private JaldaToOrder2 order;

    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    /**
     * True until the next filter pass; while true, hidden requirements are collected into
     * pendingRequirements, so they are gathered once per order-state or VTM event and not on every
     * refresh.
     */
    private boolean needsReload = true;

    /**
     * Working set written by saveChanges. applyCrewRequirements resets it to copies of the whole
     * shown list, and addOrReplaceChanged swaps edited entries into it.
     */
    private CopyOnWriteArrayList<Requirement> changedRequirements = new CopyOnWriteArrayList<>();

    public RequirementsView(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the picker callback for one requirement. The matching adapter item is found by
     * equals, not by position, and the given position is used only to redraw that row.
     */
    private DateTimePickerDialog.DateTimePickerListener createDateChangeListener(Requirement requirement, int position) {
        return new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onDateTimeSelected(Date date) {

                // The value is written to the adapter's own item, so the new value shows when the
                // row redraws.
                List<Requirement> requirements = adapter.getItems();

                if (requirements != null && !requirements.isEmpty() && date != null) {

                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {

                        Requirement model = requirements.get(i);

                        if (model != null && model.equals(requirement)) {

                            Requirement.Value value = model.getValue();

                            if (value != null) {

                                Requirement.ValueType valueType = value.getValueType();

                                if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {

                                    // Date values are truncated before storing: DATE keeps only
                                    // the day, DATE_TIME drops milliseconds and, unless seconds
                                    // are enabled, seconds too.
                                    date = normalizeDate(date, requirement);

                                    value.setCurrentValue(date.getTime());
                                }
                            }

                            break;
                        }
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementChanged(requirement);
            }

            // Reset stores 0; getPickerCalendar treats any value of 0 or less as unset and opens
            // at the current time.
            @Override
            public void onReset() {

                List<Requirement> requirements = adapter.getItems();

                if (requirements != null && !requirements.isEmpty()) {

                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {

                        Requirement model = requirements.get(i);

                        if (model != null && model.equals(requirement)) {

                            Requirement.Value value = model.getValue();

                            if (value != null) {
                                value.setCurrentValue(0);
                            }

                            break;
                        }
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementChanged(requirement);
            }
        };
    }

    /**
     * Maps the value type to the picker mode; a null requirement, a null value or any other type
     * falls back to DATE_TIME.
     */
    private DateTimePickerDialog.DateTimeMode getPickerType(Requirement requirement) {

        if (requirement != null) {

            Requirement.Value value = requirement.getValue();

            if (value != null) {

                Requirement.ValueType valueType = value.getValueType();

                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.DateTimeMode.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.DateTimeMode.DATE_TIME;
                }
            }
        }

        return DateTimePickerDialog.DateTimeMode.DATE_TIME;
    }

    /**
     * Opens the picker at the stored epoch-millisecond value when it is positive, else at now. For
     * example a stored 86400000 opens on the second day of 1970 in local time, while 0 or -5 opens
     * at the current time.
     */
    private Calendar getPickerCalendar(Requirement requirement) {

        Calendar calendar = Calendar.getInstance();

        if (requirement != null) {

            final Requirement.Value value = requirement.getValue();

            if (value != null) {

                long longValue = value.getNumberValue();

                if (longValue > 0) {

                    Date date = new Date();
                    date.setTime(longValue);

                    calendar.setTime(date);

                } else {

                    Date date = new Date();
                    calendar.setTime(date);
                }
            }
        }

        return calendar;
    }

    /**
     * Loads the crew's saved requirements, or its defaults when none are saved, writes
     * created-order states into them, then returns fresh copies with null entries dropped. The
     * defaults are copied before states are applied, so the states are written into those copies.
     */
    private List<Requirement> copyRequirementsForCrew(CrewType crewType) {

        RequirementsManager manager = RequirementsManager.getInstance();
        List<Requirement> requirements = manager.getRequirements(crewType, false, true);

        if (CollectionUtils.isEmpty(requirements)) {
            requirements = manager.getDefaultRequirements(crewType);
            requirements = copyList(requirements);
            applyOrderRequirementStates(requirements);
        } else {
            applyOrderRequirementStates(requirements);
        }

        List<Requirement> copy = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {

            for (Requirement requirement : requirements) {

                if (requirement != null) {
                    copy.add(new Requirement(requirement));
                }
            }
        }

        return copy;
    }

    /**
     * The returned Date comes from the calendar built from the input when the type is DATE or
     * DATE_TIME. For DATE, 14:35:20.500 becomes 00:00:00.000 of the same day; for DATE_TIME
     * without seconds it becomes 14:35:00.000, and with seconds 14:35:20.000.
     */
    private Date normalizeDate(Date date, Requirement requirement) {

        if (requirement != null && date != null) {

            Requirement.Value value = requirement.getValue();

            if (value != null) {

                Requirement.ValueType valueType = value.getValueType();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                date = TimeProvider.getInstance().toServerTime(date);

                if (valueType == Requirement.ValueType.DATE) {

                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    return calendar.getTime();

                } else if (valueType == Requirement.ValueType.DATE_TIME) {

                    if (value.isUseSecondsForDateTime()) {
                        calendar.set(Calendar.MILLISECOND, 0);
                        return calendar.getTime();
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        date = calendar.getTime();
                    }
                }
            }
        }

        return date;
    }

    /**
     * Layout inflation must come first because the view lookups, the divider and the scroll
     * listener all need the inflated RecyclerView. The adapter is not created here; refreshContent
     * builds it.
     */
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);

        addDividerDecoration();
        subscribeVtmInfo();
        setupScrollListener();
        configureOverScroll(recyclerView);
    }

    private void addDividerDecoration() {

        // The divider is added only when the drawable resolves, so a missing resource leaves the
        // list without dividers instead of failing.
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);

        if (divider != null) {

            DrawableDividerDecoration decoration = new DrawableDividerDecoration(divider);
            recyclerView.addItemDecoration(decoration);
        }
    }

    /**
     * Non-negative positions open the editor for that row's type; other types get no editor. The
     * negative values -100 and -200 are handled as top and bottom requests and go to the listener
     * only when OrderFacade allows them.
     */
    private void onItemClicked(int position) {

        List<Requirement> requirements = adapter.getItems();

        if (requirements != null) {

            if (position >= 0) {

                if (requirements.size() > position) {

                    Requirement requirement = requirements.get(position);
                    // No null check on the item, so a null entry in the adapter list would fail
                    // here.
                    Requirement.Value value = requirement.getValue();

                    if (value != null) {

                        if (value.getValueType() == Requirement.ValueType.NUM_LIST || value.getValueType() == Requirement.ValueType.ENUM) {

                            showAttributeList(requirement);

                        } else if (value.getValueType() == Requirement.ValueType.DATE || value.getValueType() == Requirement.ValueType.DATE_TIME) {

                            showDateTimePicker(requirement, position);
                        }
                    }
                }

            } else if (position == -100) {

                if (OrderFacade.getInstance().isTopAllowed() && listener != null) {
                    listener.onTopReached();
                }

            } else if (position == -200) {

                if (OrderFacade.getInstance().isBottomAllowed() && listener != null) {
                    listener.onBottomReached();
                }
            }
        }
    }

    /**
     * Runs for each value from the order subject, including the value a BehaviorSubject replays on
     * subscribe, so attaching in uncreated mode refreshes at once. Created-order mode only marks
     * the list for reload.
     */
    private void onOrderStateChanged(Boolean isLoaded) {

        needsReload = true;

        pendingRequirements.clear();

        if (workMode == WorkMode.UNCREATED_ORDER) {
            refreshContent();
        }
    }

    /**
     * Only marks state; the next refreshContent refilters and collects hidden requirements again.
     */
    private void onVtmInfoChanged(VtmInfo vtmInfo) {

        needsReload = true;

        pendingRequirements.clear();
    }

    /**
     * Redraws only while the view is shown; refreshContent posts this to the main looper so it
     * runs after the current message, when the new adapter data is in place.
     */
    public void refreshViews() {

        if (isShown()) {

            recyclerView.requestLayout();
            recyclerView.invalidate();

            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * Editing is allowed only while the uncreated order has no stops, or while the created order
     * is not locked. With no order in either mode it returns false, which also turns off hidden-id
     * filtering.
     */
    private boolean canEditRequirements() {

        if (workMode == WorkMode.UNCREATED_ORDER) {

            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

            if (order != null) {
                return !order.isStopsExists();
            }

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (order != null) {
                return !order.isLocked();
            }
        }

        return false;
    }

    /**
     * The crew type comes from the repository's current selection for an uncreated order, or from
     * the order itself; with no order in created mode nothing is loaded.
     */
    private void reloadRequirements() {

        if (workMode == WorkMode.UNCREATED_ORDER) {

            CrewTypeRepository crewTypeRepo = CrewTypeRepository.getInstance();
            CrewType crewType = crewTypeRepo.getCurrentCrewType();

            applyCrewRequirements(crewType);

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (order != null) {

                CrewType crewType = order.getCrewType();
                applyCrewRequirements(crewType);
            }
        }
    }

    /**
     * Requires the adapter from setupAdapter. It returns early while detached or without a crew
     * type, which leaves the adapter list unchanged.
     */
    private void applyCrewRequirements(CrewType crewType) {

        if (crewType == null || !isAttachedToWindow()) {
            return;
        }

        List<Requirement> copiedRequirements = copyRequirementsForCrew(crewType);
        copiedRequirements = filterHiddenRequirements(copiedRequirements);

        boolean requirementsEnabled = OrderFacade.getInstance().isRequirementsEnabled();
        List<Integer> hiddenIds = OrderFacade.getInstance().getRequirementIds();

        // Hidden requirements are restored only when filtering is on and a previous filter pass
        // collected some.
        if (requirementsEnabled && hiddenIds != null && !hiddenIds.isEmpty() && (pendingRequirements != null && !pendingRequirements.isEmpty())) {

            // When editing is off, each collected requirement not already listed is reset to its
            // default and appended, then the list is re-sorted with the manager's comparator so
            // the appended items move into place. When editing is on, the collected items go to
            // the manager instead.
            if (!canEditRequirements()) {

                for (Requirement requirement : pendingRequirements) {

                    if (requirement != null && !copiedRequirements.contains(requirement)) {

                        requirement.restoreDefault();
                        copiedRequirements.add(requirement);
                    }
                }

                Collections.sort(copiedRequirements, RequirementsManager.getInstance().getComparator());

            } else {
                RequirementsManager.getInstance().replaceRequirements(crewType, pendingRequirements);
            }
        }

        adapter.setItems(copiedRequirements);
        adapter.notifyDataSetChanged();

        // Both the saved list and the changed-set baseline get their own copies, so later edits to
        // adapter items do not reach either one until saved.
        RequirementsManager.getInstance().saveRequirements(crewType, copyRequirementList(copiedRequirements));
        changedRequirements.clear();
        changedRequirements.addAll(copyRequirementList(copiedRequirements));
    }

    private void showHint() {

        titleView.setText(R.string.special_transport_request_attrs_hint);
        titleView.setVisibility(VISIBLE);
    }

    private void showDateTimePicker(Requirement requirement, int position) {

        // Requires an AppCompatActivity context for the fragment manager; any other context means
        // no picker is shown.
        if (getContext() instanceof AppCompatActivity && getContext() instanceof AppCompatActivity) {

            AppCompatActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setMode(getPickerType(requirement));
            // Both date limits are turned off so past and future dates can be picked, and the
            // reset button allows clearing to 0.
            dialog.setMinDateLimited(false);
            dialog.setMaxDateLimited(false);
            dialog.setShowResetButton(true);
            dialog.setInitialCalendar(getPickerCalendar(requirement));
            dialog.setHostVisible(isShown());
            dialog.setListener(createDateChangeListener(requirement, position));
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * This view is the listener, so the pick comes back through onAttributeSelected.
     */
    private void showAttributeList(Requirement requirement) {

        if (getContext() instanceof AppCompatActivity) {

            AppCompatActivity activity = (AppCompatActivity) getContext();

            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    private void observeOrderLoaded() {

        // Results are delivered on the main thread because onOrderStateChanged may rebuild the
        // adapter.
        Disposable disposable =
                OrderFacade.getInstance().getBehaviorSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onOrderStateChanged, ErrorLogger.getInstance()::logError);

        subscriptions.add(disposable);
    }

    /**
     * The null check keeps a second call from opening another VTM subscription; the location
     * stream is subscribed on the io scheduler and its results are handled on the main thread.
     */
    private void subscribeVtmInfo() {

        if (loadSubscription == null) {

            loadSubscription =
                    LocationProvider.getInstance().observeVtmInfo()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onVtmInfoChanged, ErrorLogger.getInstance()::logError);
        }
    }

    /**
     * Copies server-held states into matching requirements, only in created-order mode. Each state
     * is checked against every requirement, and the value type picks which state field is read.
     */
    private void applyOrderRequirementStates(List<Requirement> requirements) {

        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }

        if (requirements == null || requirements.isEmpty() || order == null) {
            return;
        }

        List<RequirementState> states = order.getRequirementStates();

        if (states == null || states.isEmpty()) {
            return;
        }

        for (RequirementState state : states) {

            if (state == null) {
                continue;
            }

            for (Requirement requirement : requirements) {

                if (requirement != null && state.isTheSameRequirement(requirement)) {

                    Requirement.Value value = requirement.getValue();

                    if (value != null) {

                        switch (value.getValueType()) {

                            case STR: {
                                value.setCurrentValue(state.getStringValue());
                            }
                            break;

                            case BOOL: {
                                value.setCurrentValue(state.getBooleanValue());
                            }
                            break;

                            case NUM_LIST:
                            case NUM: {
                                value.setCurrentValue(state.getNumberValue());
                            }
                            break;

                            // The state's number is an index into the enum values, defaulting to
                            // 0; an index of size or more leaves the value unchanged. For example
                            // 2 with values [A, B, C] stores the name of C.
                            case ENUM: {

                                List<Requirement.EnumValue> values = value.getTypeEnumValues();

                                if (values != null && !values.isEmpty()) {

                                    int position = 0;

                                    if (state.getNumberValue() != null) {
                                        position = state.getNumberValue().intValue();
                                    }

                                    if (position < values.size()) {
                                        Requirement.EnumValue enumValue = values.get(position);
                                        value.setCurrentValue(enumValue.getName());
                                    }
                                }
                            }
                            break;

                            case DATE:
                            case DATE_TIME:

                                // State holds seconds shifted by the time offset
                                if (state.getNumberValue() != null) {

                                    // Worked example: a state of 1700000100 with an offset of 100
                                    // gives 1700000000 seconds, stored as 1700000000000
                                    // milliseconds.
                                    long number = state.getNumberValue().longValue();
                                    number = number - TimeProvider.getInstance().getTimeOffset();
                                    long time = 1000 * number;

                                    value.setCurrentValue(time);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one requirement into the order's state list. A changed value is passed to
     * markChanged; otherwise any stored state for it is removed and a fresh one added.
     */
    private void saveRequirementToOrder(Requirement requirement) {

        if (requirement != null && order != null) {

            RequirementState state = new RequirementState(requirement);
            Requirement.Value value = requirement.getValue();

            if (value != null) {

                if (value.isValueChanged()) {
                    order.markChanged(state);
                } else {
                    order.removeRequirementState(state);
                    order.addRequirementState(state);
                }
            }
        }
    }

    /**
     * Returns the same list when it is null or empty, otherwise a new list of per-item copies;
     * null items are not skipped.
     */
    private List<Requirement> copyList(List<Requirement> requirements) {

        List<Requirement> copiedRequirements = requirements;

        if (requirements != null && !requirements.isEmpty()) {

            copiedRequirements = new ArrayList<>();

            for (Requirement property : requirements) {
                copiedRequirements.add(new Requirement(property));
            }
        }

        return copiedRequirements;
    }

    /**
     * Same copying as copyList but presized, with the same pass-through for null or empty input;
     * used so saved lists do not share objects with the adapter.
     */
    private List<Requirement> copyRequirementList(List<Requirement> requirements) {

        List<Requirement> result = requirements;

        if (!CollectionUtils.isEmpty(requirements)) {

            result = new ArrayList<>(requirements.size());

            for (Requirement requirement : requirements) {
                result.add(new Requirement(requirement));
            }
        }

        return result;
    }

    /**
     * Filtering runs only when editing is allowed, requirements exist, and OrderFacade reports
     * requirements on with a non-empty id list. needsReload is cleared on every path, so hidden
     * items are collected only in the first pass after a reload event.
     */
    private List<Requirement> filterHiddenRequirements(List<Requirement> requirements) {

        if (canEditRequirements() && requirements != null && !requirements.isEmpty()) {

            List<Requirement> result = new ArrayList<>();

            boolean requirementsEnabled = OrderFacade.getInstance().isRequirementsEnabled();
            List<Integer> hiddenIds = OrderFacade.getInstance().getRequirementIds();

            if (requirementsEnabled && hiddenIds != null && !hiddenIds.isEmpty()) {

                for (Requirement requirement : requirements) {

                    // Ids in the OrderFacade list are dropped from the shown list; the dropped
                    // items are kept in pendingRequirements only while needsReload is true.
                    if (!hiddenIds.contains(requirement.getRequirementId())) {
                        result.add(requirement);
                    } else {
                        if (needsReload) {
                            pendingRequirements.add(requirement);
                        }
                    }
                }

                needsReload = false;
                requirements = result;
            }
        }

        needsReload = false;
        return requirements;
    }

    /**
     * Reports scroll ability after every scroll while active. 1 tests downward and -1 upward
     * scrolling.
     */
    private void setupScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean downAllowed = recyclerView.canScrollVertically(1);
                boolean upAllowed = recyclerView.canScrollVertically(-1);

                if (listener != null && active) {

                    // A list too short to scroll either way is reported as downward-scrollable, so
                    // the listener sees (true, false) instead of (false, false).
                    if (!downAllowed && !upAllowed) {
                        downAllowed = true;
                    }

                    listener.onScrollChanged(downAllowed, upAllowed);
                }
            }
        });
    }

    /**
     * Only fills an empty set or replaces an equal entry in place. A requirement that has no equal
     * entry in a non-empty set is not added.
     */
    private void addOrReplaceChanged(Requirement requirement) {

        if (requirement != null) {

            if (CollectionUtils.isEmpty(changedRequirements)) {

                changedRequirements.add(requirement);

            } else {

                int size = changedRequirements.size();
                int index = size;

                for (int i = 0; i < size; i++) {

                    Requirement model = changedRequirements.get(i);

                    if (model != null && model.equals(requirement)) {
                        index = i;
                        break;
                    }
                }

                if (index < size) {
                    changedRequirements.set(index, requirement);
                }
            }
        }
    }

    /**
     * Same report as the scroll listener, but without the short-list rule and only when
     * JaldaToOrderManager is enabled; called after refresh, when no scroll event has fired yet.
     */
    private void notifyScrollState() {

        if (JaldaToOrderManager.getInstance().isEnabled()) {

            boolean downAllowed = recyclerView.canScrollVertically(1);
            boolean upAllowed = recyclerView.canScrollVertically(-1);

            if (listener != null && active) {
                listener.onScrollChanged(downAllowed, upAllowed);
            }
        }
    }

    /**
     * Builds a new adapter on every refresh so it picks up the current workMode, falling back to
     * UNCREATED_ORDER when workMode is null. Row clicks come back through onItemClicked.
     */
    private void setupAdapter() {

        adapter = new RequirementsAdapter(getContext());
        adapter.setSubscriptions(subscriptions);
        adapter.setWorkMode(workMode != null ? workMode : WorkMode.UNCREATED_ORDER);
        adapter.setDisplayMode(RequirementsAdapter.DisplayMode.PARAMS);
        adapter.setListener(this);
        adapter.setItemClickListener(this::onItemClicked);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Nulling the field after dispose allows subscribeVtmInfo to subscribe again.
     */
    public void releaseDisposable() {

        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }

    /**
     * The position is the index picked in the list dialog and selects from the value's option
     * list, while the redrawn row index i comes from the adapter search.
     */
    @Override
    public void onAttributeSelected(Requirement requirement, int position) {

        List<Requirement> requirements = adapter.getItems();

        if (requirements != null && !requirements.isEmpty()) {

            int size = requirements.size();

            for (int i = 0; i < size; i++) {

                Requirement model = requirements.get(i);

                if (model != null && model.equals(requirement)) {

                    Requirement.Value value = model.getValue();

                    if (value != null) {

                        Requirement.ValueType valueType = value.getValueType();

                        if (valueType == Requirement.ValueType.NUM_LIST) {

                            List<Double> valuesList = value.getTypeNumListValues();

                            if (valuesList != null && !valuesList.isEmpty()) {
                                Double item = valuesList.get(position);
                                value.setCurrentValue(item);
                            }

                        } else if (valueType == Requirement.ValueType.ENUM) {

                            List<String> valuesList = value.getTypeStrListValues();

                            if (valuesList != null && !valuesList.isEmpty()) {
                                String item = valuesList.get(position);
                                value.setCurrentValue(item);
                            }
                        }

                        adapter.notifyItemChanged(i, false);
                        onRequirementChanged(model);

                        break;
                    }
                }
            }
        }
    }

    /**
     * The dialog gets a copy, so nothing in the list changes until onConfirm. Requires a
     * DialogsActivity context, and the position must lie within the adapter list.
     */
    @Override
    public void onRequirementEditRequested(Requirement requirement, int position) {

        if (position >= 0 && adapter.getItems() != null && position < adapter.getItems().size()) {

            if (isAttachedToWindow()) {

                AuthCodeDialog dialog = new AuthCodeDialog();
                dialog.setRequirement(new Requirement(requirement));
                dialog.setPosition(position);

                dialog.setListener(new AuthCodeDialog.Listener() {

                    @Override
                    public void onConfirm(Requirement requirement, int position) {

                        // The layout manager's saved state is restored after notifyDataSetChanged,
                        // so replacing the item keeps the scroll position.
                        Parcelable recyclerState = null;

                        if (recyclerView.getLayoutManager() != null) {
                            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
                        }

                        List<Requirement> requirements = adapter.getItems();
                        requirements.set(position, requirement);
                        addOrReplaceChanged(requirement);

                        adapter.setItems(requirements);
                        adapter.notifyDataSetChanged();

                        if (recyclerState != null) {
                            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                        }

                        // With an order set, the confirmed value is also pushed to the manager and
                        // the order at once, as in onRequirementChanged for created orders. A crew
                        // id of 0 is used when the order has none.
                        if (order != null) {

                            addOrReplaceChanged(requirement);

                            int crewId = 0;
                            if (order.getCrewTypeId() != 0) {
                                crewId = order.getCrewTypeId();
                            }

                            CrewTypeRepository repository = CrewTypeRepository.getInstance();
                            CrewType crewType = repository.getCrewTypeById(crewId);

                            RequirementsManager.getInstance().updateRequirement(crewType, requirement);

                            saveRequirementToOrder(requirement);
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                });

                DialogsActivity activity = (DialogsActivity) getContext();
                dialog.setCancelable(true);
                dialog.show(activity.getSupportFragmentManager(), "INPUT_ATTRIBUTE_DIALOG_TAG", activity);
            }
        }
    }

    /**
     * Returns true only when the listener takes the back press; isBackAllowed comes from the
     * parent page.
     */
    public boolean handleBackPressed() {

        if (listener != null && isBackAllowed()) {
            listener.onBackHandled();
            return true;
        }

        return false;
    }

    /**
     * Saves the tracked copies for the current crew type (uncreated) or the order's crew type
     * (created), then empties the set in every case, including when nothing was saved.
     */
    public void saveChanges() {

        if (!CollectionUtils.isEmpty(changedRequirements)) {

            if (workMode == WorkMode.UNCREATED_ORDER) {

                CrewTypeRepository repository = CrewTypeRepository.getInstance();
                CrewType crewType = repository.getCurrentCrewType();

                RequirementsManager.getInstance().saveRequirements(crewType, copyRequirementList(changedRequirements));

            } else if (workMode == WorkMode.CREATED_ORDER) {

                if (order != null) {

                    int crewId = 0;

                    if (order.getCrewTypeId() != 0) {
                        crewId = order.getCrewTypeId();
                    }

                    CrewTypeRepository repository = CrewTypeRepository.getInstance();
                    CrewType crewType = repository.getCrewTypeById(crewId);

                    RequirementsManager.getInstance().saveRequirements(crewType, copyRequirementList(changedRequirements));
                }
            }
        }

        changedRequirements.clear();
    }

    /**
     * Does nothing without a listener, so edits made before setListener are not tracked.
     * Uncreated-order edits are held until saveChanges; created-order edits also go to the manager
     * and the order right away.
     */
    @Override
    public void onRequirementChanged(Requirement requirement) {

        if (listener != null) {

            if (workMode == WorkMode.UNCREATED_ORDER) {

                addOrReplaceChanged(requirement);

            } else if (workMode == WorkMode.CREATED_ORDER && order != null) {

                addOrReplaceChanged(requirement);

                int crewId = 0;
                if (order.getCrewTypeId() != 0) {
                    crewId = order.getCrewTypeId();
                }

                CrewTypeRepository repository = CrewTypeRepository.getInstance();
                CrewType crewType = repository.getCrewTypeById(crewId);

                RequirementsManager.getInstance().updateRequirement(crewType, requirement);

                saveRequirementToOrder(requirement);
            }

            listener.onRequirementsUpdated();
        }
    }

    public void onDialogDismissed() {

    }

    public JaldaToOrder2 getOrder() {
        return order;
    }

    /**
     * Order matters: the adapter must exist before reloadRequirements fills it, and the redraw is
     * posted so it runs after this call returns.
     */
    @Override
    public void refreshContent() {

        setupAdapter();
        reloadRequirements();
        showHint();

        new Handler(Looper.getMainLooper()).post(this::refreshViews);

        notifyScrollState();
    }

    /**
     * Subscribing here ties the order stream to the view's window lifetime; the context cast
     * requires an AppCompatActivity.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        observeOrderLoaded();

        final Window window = ((AppCompatActivity) getContext()).getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Clears subscriptions instead of disposing the container so a later attach can subscribe
     * again; also drops active and any unsaved changes.
     */
    @Override
    protected void onDetachedFromWindow() {

        final Window window = ((AppCompatActivity) getContext()).getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        releaseRecycler(recyclerView);

        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.clear();
        }

        setActive(false);
        changedRequirements.clear();

        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the order's current section as ATTRIBUTES when one is set; a null order is stored
     * without that step.
     */
    public void setOrder(JaldaToOrder2 order) {

        this.order = order;

        if (order != null) {
            order.setSection(JaldaToOrder2.OrderAttributeSection.ATTRIBUTES);
        }
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * Takes effect on the next refreshContent, because the adapter reads the mode only when it is
     * built.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void clearChanges() {
        changedRequirements.clear();
    }

    /**
     * Callbacks from the host page: top and bottom requests, scroll ability, handled back presses
     * and edited requirements.
     */
    public interface RequirementsListener {

        void onTopReached();

        void onBottomReached();

        void onScrollChanged(boolean down, boolean up);

        void onBackHandled();

        void onRequirementsUpdated();
    }

    /**
     * UNCREATED_ORDER edits the order being prepared in OrderFacade; CREATED_ORDER edits the
     * JaldaToOrder2 given through setOrder.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }
}
