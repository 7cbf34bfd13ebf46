/*
 * Lists an order's requirements in a RecyclerView and lets the user edit their values. The list
 * comes from one requirement set through setRequirement or, failing that, from JaldaToOrderManager
 * according to a display mode picked from the hosting activity: the bundle's work type on the
 * status screen, the history item on the history screen, otherwise the selected work type.
 * refreshList swaps in a new adapter, sorts the list with the RequirementsManager comparator and
 * shows either the rows or an empty message. Tapping a row opens a choice dialog for NUM_LIST and
 * ENUM values or a date picker for DATE and DATE_TIME values; their callbacks write the chosen
 * value into the matching Requirement.Value and refresh that row. An adapter action opens an
 * AuthCodeDialog, whose confirmation replaces the row while keeping the scroll position.
 */
package app.jaldato;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.favorite.model.OrderStep;
import app.crew.RequirementsAdapter;
import app.crew.RequirementsAdapter.DisplayMode;
import app.crew.RequirementsAdapter.RequirementActionListener;
import app.dialogs2.AttributeListDialog;
import app.dialogs2.AttributeListDialog.AttributeListListener;
import app.dialogs2.AuthCodeDialog;
import app.dialogs2.DateTimePickerDialog;
import app.dialogs2.DateTimePickerDialog.DateTimePickerListener;
import app.crew.CheckableDrawableAdapter;
import app.melmeza.JaldaToOrderManager;
import requirements.RequirementsManager;

public class RequirementView extends OverScrollBaseView implements AttributeListListener, RequirementActionListener {

    /**
     * Replaced on every refreshList, so any state kept in it lasts only until the next refresh.
     */
    private RequirementsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView titleView;
    /**
     * Loaded lazily by getDivider and dropped by clearCaches.
     */
    private Drawable divider;
    /**
     * Chooses which manager data getRequirementsList reads; it is set from currentDisplayMode
     * whenever an adapter is built.
     */
    private DisplayMode displayMode;
    /**
     * Used only by onBackPressed.
     */
    private SelectListener listener;
    /** Set by setRequirement: the list then shows just this requirement. */
    private Requirement singleRequirement;

    public RequirementView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);
        bindViews(root);
        setHintText();
        setupRecycler();
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.list_empty);
        recyclerView = root.findViewById(R.id.recycler);
        titleView = root.findViewById(R.id.attrs_view_title);
    }

    /**
     * The mode depends only on the class of the hosting activity; any other context, including a
     * non-activity one, gets PARAMS.
     */
    private DisplayMode currentDisplayMode() {
        Context ctx = getContext();
        if (ctx instanceof BundlesStatusActivity) {
            return DisplayMode.STATUS;
        }
        if (ctx instanceof BundlesHistoryActivity) {
            return DisplayMode.HISTORY;
        }
        return DisplayMode.PARAMS;
    }

    /**
     * Builds the first adapter. refreshList swaps it out through resetAdapter, so the
     * openAttributeAt click handler set here lasts only until the first onRequirementSelected.
     */
    private void setupRecycler() {
        adapter = new RequirementsAdapter(getContext());
        // This must follow the adapter's creation, because setDisplayMode passes the mode straight
        // to the adapter.
        setDisplayMode(currentDisplayMode());
        // Added only here and not in resetAdapter; the decoration belongs to the RecyclerView, so
        // it stays in place when the adapter is swapped.
        addDivider();
        adapter.setOnItemClickListener(this::openAttributeAt);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void setHintText() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    private void addDivider() {
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = getDivider();
        // If the drawable cannot be loaded, no divider decoration is added at all.
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    private void refreshList() {
        // Each refresh starts from a new adapter that has this view as its action listener and
        // onItemSelected as its click handler.
        resetAdapter();
        List<Requirement> list = getRequirementsList();
        if (list != null && !list.isEmpty()) {
            hideEmptyMessage();
            // Sorts in place whatever list getRequirementsList returned, before the adapter
            // receives it.
            Collections.sort(list, RequirementsManager.getInstance().getComparator());
            adapter.setRequirements(list);
            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(GONE);
            showEmptyMessage();
        }
    }

    private List<Requirement> getRequirementsList() {
        if (singleRequirement != null) {
            // Wraps the one requirement in an ArrayList so that the list stays mutable for the
            // in-place sort in refreshList.
            return new java.util.ArrayList<>(Collections.singletonList(singleRequirement));
        }
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Each case returns null when the manager has no data for it. For example, STATUS with a
        // bundle whose work type cannot be found yields null, and refreshList then shows the empty
        // message.
        switch (displayMode) {
            case PARAMS: {
                WorkType selectedWorkType = manager.getSelectedWorkType();
                if (selectedWorkType != null) {
                    return selectedWorkType.getRequirements();
                }
                break;
            }
            case STATUS: {
                OrderBundle bundle = manager.getOrderBundle();
                if (bundle != null) {
                    WorkType bundleWorkType = manager.getWorkTypeForBundle(bundle);
                    return bundleWorkType != null ? bundleWorkType.getRequirements() : null;
                }
                break;
            }
            case HISTORY: {
                BundlesHistoryItem historyItem = manager.getBundlesHistoryItem();
                if (historyItem != null) {
                    return historyItem.getRequirements();
                }
                break;
            }
        }
        return null;
    }

    private void showEmptyMessage() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyMessage() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Public so that callers can force a new adapter; it does not load data, and refreshList fills
     * the new adapter afterwards.
     */
    public void resetAdapter() {
        adapter = new RequirementsAdapter(getContext());
        adapter.setListener(this);
        setDisplayMode(currentDisplayMode());
        adapter.setOnItemClickListener(this::onItemSelected);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void showAttributeDialog(Requirement requirement) {
        Context context = getContext();
        // Needs an AppCompatActivity host for its fragment manager; with any other context no
        // dialog is shown. The choice comes back through onAttributeSelected.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            dialog.show(fragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    private void openAttributeAt(int position) {
        List<Requirement> list = getRequirementsList();
        // The position is looked up in a fresh getRequirementsList result, and positions past its
        // end are ignored.
        if (list != null && list.size() > position) {
            showAttributeDialog(list.get(position));
        }
    }

    private void onItemSelected(int position) {
        List<Requirement> list = getRequirementsList();
        if (list != null && list.size() > position) {
            Requirement requirement = list.get(position);
            Requirement.Value value = requirement.getValue();
            // Rows with no value, or with any type other than the four handled here, do nothing
            // when tapped.
            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.NUM_LIST
                        || value.getValueType() == Requirement.ValueType.ENUM) {
                    showAttributeDialog(requirement);
                } else if (value.getValueType() == Requirement.ValueType.DATE
                        || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                    showDateTimePicker(requirement, position);
                }
            }
        }
    }

    private void showDateTimePicker(Requirement requirement, int position) {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            // The picker offers a reset button, has no lower or upper date limit, and opens on the
            // requirement's current value.
            dialog.setMode(dateTimeModeOf(requirement));
            dialog.setShowResetButton(true);
            dialog.setMinDateLimited(false);
            dialog.setMaxDateLimited(false);
            dialog.setInitialCalendar(calendarFor(requirement));
            // Tells the dialog whether this view is currently on screen.
            dialog.setHostVisible(isShown());
            dialog.setListener(createDateListener(requirement, position));
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            dialog.show(fragmentManager, "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private DateTimePickerDialog.DateTimePickerListener createDateListener(Requirement requirement, int position) {
        return new DateTimePickerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDateTimeSelected(Date date) {
                // Updates every entry in the adapter list that equals the edited requirement, not
                // only the first one. A null date or an empty list changes nothing, but the row is
                // still refreshed.
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int size = requirements.size();
                    for (int index = 0; index < size; index++) {
                        Requirement current = requirements.get(index);
                        if (current == null || !current.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = current.getValue();
                        if (value == null) {
                            continue;
                        }

                        Requirement.ValueType valueType = value.getValueType();
                        if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {
                            // The value is stored as epoch milliseconds after rounding to the
                            // requirement's precision.
                            Date adjusted = RequirementView.this.roundDate(date, requirement);
                            value.setCurrentValue(adjusted.getTime());
                        }
                    }
                }

                // Refreshes the row the picker was opened from, passing Boolean.FALSE as the
                // change payload.
                adapter.notifyItemChanged(position, Boolean.FALSE);
            }

            @Override
            public void onReset() {
                // Unlike onDateTimeSelected, reset restores the default only on the first equal item
                // and then stops.
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements == null || requirements.isEmpty()) {
                    adapter.notifyItemChanged(position, Boolean.FALSE);
                    return;
                }

                int size = requirements.size();
                for (int index = 0; index < size; index++) {
                    Requirement current = requirements.get(index);
                    if (current != null && current.equals(requirement)) {
                        Requirement.Value value = current.getValue();
                        if (value != null) {
                            value.setCurrentValue(value.getDefaultValue());
                        }
                        break;
                    }
                }

                adapter.notifyItemChanged(position, Boolean.FALSE);
            }
        };
    }

    /**
     * Falls back to DATE_TIME for a null requirement, a null value or any non-date type.
     */
    private DateTimePickerDialog.DateTimeMode dateTimeModeOf(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.DateTimeMode.DATE;
                }
                if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.DateTimeMode.DATE_TIME;
                }
            }
        }

        return DateTimePickerDialog.DateTimeMode.DATE_TIME;
    }

    private Calendar calendarFor(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // A positive number is taken as epoch milliseconds; zero or less opens the picker
                // on the current time. With no value at all, the calendar keeps the time from
                // getInstance.
                long numberValue = value.getNumberValue();
                if (numberValue > 0L) {
                    Date date = new Date();
                    date.setTime(numberValue);
                    calendar.setTime(date);
                } else {
                    calendar.setTime(new Date());
                }
            }
        }

        return calendar;
    }

    // Clears the time of day for dates, and seconds of date-times unless the value keeps them
    private Date roundDate(Date date, Requirement requirement) {
        if (requirement != null && date != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Worked example in the default time zone: 14:35:27.450 becomes 00:00:00.000 of
                // the same day for DATE, 14:35:27.000 for DATE_TIME with seconds, and 14:35:00.000
                // for DATE_TIME without seconds.
                if (valueType == Requirement.ValueType.DATE) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    return calendar.getTime();
                }

                if (valueType == Requirement.ValueType.DATE_TIME) {
                    if (value.isUseSecondsForDateTime()) {
                        calendar.set(Calendar.MILLISECOND, 0);
                        return calendar.getTime();
                    }

                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    return calendar.getTime();
                }
            }
        }

        // Other types, and null inputs, return the date unchanged.
        return date;
    }

    @Override
    public void onAttributeSelected(Requirement requirement, int index) {
        // Only the first entry that equals the requirement is updated, after which the method
        // returns. Here index is the position picked in the dialog's own choice list, not a row
        // position.
        List<Requirement> requirements = getRequirementsList();
        if (requirements != null && !requirements.isEmpty()) {
            int size = requirements.size();
            for (int i = 0; i < size; i++) {
                Requirement current = requirements.get(i);
                if (current != null && current.equals(requirement)) {
                    Requirement.Value value = current.getValue();
                    if (value != null) {
                        Requirement.ValueType valueType = value.getValueType();
                        if (valueType == Requirement.ValueType.NUM_LIST) {
                            List<Double> doubleList = value.getTypeNumListValues();
                            if (doubleList != null && !doubleList.isEmpty()) {
                                value.setCurrentValue(doubleList.get(index));
                            }
                        } else if (valueType == Requirement.ValueType.ENUM) {
                            List<String> enumList = value.getTypeStrListValues();
                            if (enumList != null && !enumList.isEmpty()) {
                                value.setCurrentValue(enumList.get(index));
                            }
                        } else if (valueType == Requirement.ValueType.STR) {
                            value.setCurrentValue(requirement.getValue());
                        } else if (valueType == Requirement.ValueType.NUM) {
                            value.setCurrentValue(requirement.getValue());
                        }

                        // Refreshes row i of the list as returned by getRequirementsList.
                        adapter.notifyItemChanged(i, Boolean.FALSE);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onRequirementAction(Requirement requirement, int index) {
        // Acts only for an index inside the adapter's list and only while this view is attached.
        if (index >= 0 && adapter.getRequirements() != null && index < adapter.getRequirements().size() && isAttachedToWindow()) {
            AuthCodeDialog dialog = new AuthCodeDialog();
            // The dialog works on a new Requirement built from the listed one; the listed entry is
            // changed only when onConfirm replaces it.
            dialog.setRequirement(new Requirement(requirement));
            dialog.setPosition(index);
            dialog.setListener(new AuthCodeDialog.Listener() {
                @Override
                public void onConfirm(Requirement requirement, int index) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // The layout manager's state is saved before notifyDataSetChanged and restored
                    // afterwards, so the list keeps its scroll position.
                    Parcelable savedState = layoutManager != null ? layoutManager.onSaveInstanceState() : null;
                    List<Requirement> requirements = adapter.getRequirements();
                    requirements.set(index, requirement);
                    adapter.setRequirements(requirements);
                    adapter.notifyDataSetChanged();
                    if (savedState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            // This cast requires a DialogsActivity host; showDialog also receives that activity.
            DialogsActivity activity = (DialogsActivity) getContext();
            dialog.setCancelable(true);
            dialog.showDialog(activity.getSupportFragmentManager(), "INPUT_ATTRIBUTE_DIALOG_TAG", activity);
        }
    }

    public void clearCaches() {
        // Drops the cached divider, which the next getDivider call loads again, and asks the
        // current adapter to release its drawables.
        divider = null;
        CheckableDrawableAdapter checkableDrawableAdapter = adapter;
        if (checkableDrawableAdapter != null) {
            checkableDrawableAdapter.releaseDrawables();
        }
    }

    private Drawable getDivider() {
        if (divider == null) {
            divider = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        }
        return divider;
    }

    @Override
    public void onRequirementSelected(Requirement requirement) {
        // Any requirement change from the adapter rebuilds the whole list, including the adapter
        // itself.
        refreshList();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden before the base class handles detaching.
        hideKeyboard(recyclerView);
        super.onDetachedFromWindow();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // Must not be called before an adapter exists, because the mode is passed straight to it.
        this.displayMode = displayMode;
        adapter.setMode(displayMode);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    /** The single requirement as a line: its name, with its value unless it is a yes/no flag. */
    public String getText() {
        // For example, with an ENUM requirement named "Pump" whose translated value is "Large",
        // this returns "Pump - Large". A BOOL requirement, or an empty translation, gives just
        // "Pump"; with no single requirement set, it returns "".
        Requirement requirement = singleRequirement;
        if (requirement == null) {
            return "";
        }
        Requirement.Value value = requirement.getValue();
        if (value == null || value.getValueType() == null || value.getValueType() == Requirement.ValueType.BOOL) {
            return requirement.getName();
        }
        String valueText = value.getTranslatedCurrentValue();
        return valueText == null || valueText.isEmpty() ? requirement.getName() : requirement.getName() + " - " + valueText;
    }

    /** Shows just this requirement, as a request form lists the chosen ones. */
    public void setRequirement(Requirement requirement) {
        // Passing null returns the list to the requirements chosen by the display mode.
        this.singleRequirement = requirement;
        refreshList();
    }

    public boolean onBackPressed() {
        // A back press hands the listener the SELECTING_SPECIAL_TRANSPORT_REQUEST step; without a
        // listener, or when canGoBack refuses, this returns false so the caller handles it.
        if (this.listener != null && canGoBack()) {
            this.listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    public interface SelectListener {
        void onRequestSelected(OrderStep step);
    }
}
