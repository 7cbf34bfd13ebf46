/*
 * Shows and edits a special-transport request form whose state lives in the JaldaToOrderManager
 * and OrderFacade singletons: selected work type, duration, requirements, comment and departure
 * time. Taps on the work type, attributes and comment rows go to a Listener as OrderStep values.
 * The date row opens a DateTimePickerDialog, whose callbacks write the chosen time back into the
 * uncreated order. A TextWatcher reformats typed duration into an hours string and parses it back
 * into the selected WorkType. refreshAll re-reads all shared state, and car and timezone loads run
 * on RxJava with subscriptions held until detach.
 */
package app.jaldato;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView.PreOrderDates;

import app.client.ClientInfoRepository;
import app.dialogs2.DateTimePickerDialog;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import logging.ErrorLogger;

import time.TimeProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class JaldaToRequestView extends OverScrollBaseView implements
        SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.DateTimePickerListener {
    /**
     * Widget references assigned once by bindViews during construction, except attrsHint, which is
     * inflated from its own layout so it can be moved in and out of attrsList.
     */
    private TextView title;
    private EditText durationInput;
    private TextView durationLabel;
    private ProgressBar loadProgress;
    private View workAttrsHintClickable;
    private View dateTimeClickableArea;
    private TextView workTypeHint;
    private TextView dateTimeText;
    private TextView attrsHint;
    private LinearLayout attrsList;
    private Group durationGroup;
    private TextView commentHint;
    private TextView comment;
    private Group attrsGroup;
    private View commentHintClickable;
    private ImageView workTypeSelectIcon;
    private ImageView workAttrsSelectIcon;
    private ImageView commentHintIcon;
    private TextView dateTimeLabel;
    private ImageView dateTimeSelectIcon;

    /**
     * Holds the car and timezone subscriptions; clear() on detach disposes them but keeps the
     * container usable, so loads started after a later re-attach are still tracked.
     */
    @NonNull
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * When null, taps on the work type, attributes and comment rows do nothing, and validateForm
     * always returns false.
     */
    @Nullable
    private Listener listener;

    /**
     * False only while setDurationText writes a value taken from the model, so afterTextChanged
     * does not write it back into the work type or clear transport item times.
     */
    private boolean watcherActive = true;
    /**
     * Becomes true once the timezone is loaded, fails or is not needed, and false while it loads;
     * passed to the date picker dialog.
     */
    private boolean loaded;
    /**
     * Built in setupDuration; updateWorkType detaches it around a programmatic clear, hence the
     * null checks there.
     */
    @Nullable
    private TextWatcher durationWatcher;

    /**
     * setupViews runs here, so every widget field is bound before any listener or lifecycle
     * callback can fire.
     */
    public JaldaToRequestView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * onRequestSelected receives the step the host should navigate to; onSubmit is called only
     * after validateForm finds the form complete.
     */
    public interface Listener {
        void onRequestSelected(OrderStep step);
        void onSubmit();
    }

    /**
     * The layout must be inflated into this view before bindViews, because findViewById searches
     * the inflated children. attrsHint must exist before setupAttrsHint sets its text. The
     * updatePreOrderTime call here has no effect yet, since the view is not attached to a window
     * during construction.
     */
    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);
        attrsHint = inflateAttrsHint(inflater);
        bindViews();
        setupProgressColor();
        setupWorkTypeHint();
        setupAttrsHint();

        setupTitle();
        updatePreOrderTime();
        setupDateTimeClick();
        setupDuration();
        setupCommentHint();
        setupArrowIcons();
        setupDurationLabelClick();
    }

    /**
     * A null or empty comment hides the row; otherwise the text is shown and trimmed to two lines
     * once layout has measured it.
     */
    private void updateComment() {
        String commentText = OrderFacade.getInstance().getComment();
        comment.setText(commentText);
        if (!TextUtils.isEmpty(commentText)) {
            comment.setVisibility(VISIBLE);
            ellipsizeToLines(comment, 2);
        } else {
            comment.setVisibility(GONE);
        }
    }

    private void setupCommentHint() {
        String commentHintText = getResources().getString(R.string.finish_order_comment_hint);
        // Removes every ellipsis character from the hint so the row label shows without one; the
        // contains check skips the regex when there is none.
        String clearHintText = commentHintText.contains("\u2026") ? commentHintText.replaceAll("\u2026", "") : commentHintText;
        commentHint.setText(clearHintText);
        commentHintClickable.setOnClickListener(this::onCommentClick);
        commentHintIcon.setVisibility(VISIBLE);
        commentHintClickable.setVisibility(VISIBLE);
        commentHint.setVisibility(VISIBLE);
    }

    /**
     * The hint is "1" passed through formatHours, so an empty field shows a one-hour placeholder
     * in the same format as real values.
     */
    private void setupDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);
        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChange);
        durationInput.setHint(formatHours("1"));
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void setupDurationLabelClick() {
        durationLabel.setOnClickListener(this::onDurationLabelClick);
    }

    /**
     * The watcher forces the field into the hours format and pushes user edits into the selected
     * work type.
     */
    private void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is detached around setText so the reformatting write does not
                // re-enter onTextChanged and loop. For example, typed "012" becomes "12" in the
                // hours format, and typed "0" becomes "" because all its digits are leading zeros.
                durationInput.removeTextChangedListener(durationWatcher);
                durationInput.setText(formatHours(s));
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Model writes from setDurationText skip this branch. Only user edits update the
                // work type's duration and clear the manager's transport item times. The cursor is
                // repositioned in both cases.
                if (watcherActive) {
                    applyDurationFromInput();
                    JaldaToOrderManager.getInstance().clearTransportItemTimes();
                }
                moveCursorToUnit();
            }
        };
    }

    /**
     * Waits for a layout pass through a one-shot global layout listener, which removes itself
     * first so each call trims at most once per layout.
     */
    private void ellipsizeToLines(final TextView textView, final int maxLines) {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textView.getLineCount() > maxLines) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                    // Cuts three characters before the end of the last allowed line to make
                    // room for "...": with line end 80, 77 characters are kept. The check runs
                    // again after the next layout in case the text still wraps too far.
                    CharSequence current = textView.getText();
                    String text = current.subSequence(0, Math.max(0, lineEndIndex - 3)) + "...";
                    textView.setText(text);
                    if (text.length() < current.length()) {
                        ellipsizeToLines(textView, maxLines);
                    }
                }
            }
        });
    }

    private void setupDateTimeClick() {
        dateTimeClickableArea.setOnClickListener(this::onDateTimeClick);
    }

    private void setupTitle() {
        title.setText(R.string.special_transport_request_title);
    }

    /**
     * Every id looked up here must exist in layout_menu_special_transport_request_view; attrsHint
     * is not among them.
     */
    private void bindViews() {
        title = findViewById(R.id.view_title);
        workTypeHint = findViewById(R.id.work_type_hint);
        dateTimeText = findViewById(R.id.date_time);
        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);
        loadProgress = findViewById(R.id.load_progressbar);
        attrsList = findViewById(R.id.attrs_list);
        commentHint = findViewById(R.id.comment_hint);
        comment = findViewById(R.id.comment);
        durationGroup = findViewById(R.id.duration_group);
        workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
        commentHintClickable = findViewById(R.id.comment_hint_clickable);
        commentHintIcon = findViewById(R.id.comment_hint_icon);
        workTypeSelectIcon = findViewById(R.id.work_type_hint_select_icon);
        workAttrsSelectIcon = findViewById(R.id.work_attrs_hint_select_icon);
        dateTimeSelectIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    private void setupAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        workAttrsHintClickable.setOnClickListener(this::onAttrsHintClick);
    }

    private void setupWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        // The clickable area is looked up inline and not stored, since nothing else uses it.
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    private void onCommentClick(View view) {
        if (listener != null) {
            listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Clearing and then re-requesting focus forces a focus change, so the whole value is selected
     * and the next keystroke replaces it.
     */
    private void onDurationClick(View view) {
        if (durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    /**
     * Selecting all on focus gain makes typing replace the current duration rather than append to
     * it.
     */
    private void onDurationFocusChange(View view, boolean focus) {
        if (focus) {
            if (durationInput.getText() != null) {
                durationInput.selectAll();
            }
        }
    }

    private void onDurationLabelClick(View v){
        durationInput.requestFocus();
        showKeyboard();
    }

    private void onDateTimeClick(View view) {
        hideKeyboard(durationInput);
        showDatePicker();
    }


    /**
     * The keyboard is hidden whenever a listener is set. Navigation happens only when the selected
     * work type has at least one requirement, so a type with a null or empty list does not open
     * the attribute step.
     */
    private void onAttrsHintClick(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            WorkType selectedType = JaldaToOrderManager.getInstance().getSelectedWorkType();
            if (selectedType != null && selectedType.getRequirements() != null
                    && !selectedType.getRequirements().isEmpty()) {
                listener.onRequestSelected(OrderStep.SELECTING_WORK_ATTRS);
            }
        }
    }

    private void onWorkTypeClick(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onRequestSelected(OrderStep.SELECTING_WORK_TYPE);
        }
    }

    /**
     * The bundle argument is not read; refreshAll re-renders from the manager, which holds the
     * loaded bundle.
     */
    private void onCarsLoaded(CarsForOrderBundle carsForOrderBundle) {
        refreshAll();
    }

    /**
     * An unauthorized error also notifies a DialogsActivity host. Every error, unauthorized or
     * not, is logged.
     */
    private void onLoadError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            Context context = getContext();
            if (context instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onUnauthorized();
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    private void onTimeZoneLoaded(TaxophoneTimeZone taxophoneTimeZone) {
        hideLoader();
    }

    /**
     * Does nothing until a work type is selected. The request runs on the io scheduler and
     * delivers on the main thread, and the subscription is tracked so detaching cancels it.
     */
    private void loadCars() {
        if (JaldaToOrderManager.getInstance().getSelectedWorkType() != null) {
            Disposable disposable = JaldaToOrderManager.getInstance()
                    .loadCarsForOrderAsync().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(e -> onCarsLoaded((CarsForOrderBundle) e),
                            e -> onLoadError((Throwable) e));
            disposables.add(disposable);
        }
    }

    /**
     * A request is made only when an uncreated order exists and has no departure timezone, with
     * the loader shown meanwhile. With no order, or a timezone already set, the loader is hidden
     * at once and loaded becomes true.
     */
    private void loadTimeZone() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && uncreatedOrder.getDepartureTimezone() == null) {
            showLoader();
            Disposable disposable = TimeProvider.getInstance().requestTimeZone().toMaybe().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(e -> onTimeZoneLoaded((TaxophoneTimeZone) e),
                            e -> onTimeZoneError((Throwable) e));
            disposables.add(disposable);
        } else {
            hideLoader();
        }
    }

    /**
     * Renders the selected work type, or the disabled placeholder state when none is selected.
     */
    private void updateWorkType() {
        WorkType selectedWorkType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        CarsForOrderBundle carsForOrderBundle = JaldaToOrderManager.getInstance().getTransportBundle();
        if (selectedWorkType != null) {
            workTypeHint.setText(selectedWorkType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.sp_transport_param_value_color));
            // A stored duration of 0 counts as unset. The type's default is copied into the work
            // type and shown, so a type with duration 0 and default 3 ends with duration 3 and the
            // field showing 3 in the hours format.
            if  (selectedWorkType.getDuration() != 0) {
                setDurationText(selectedWorkType.getDuration());
            } else {
                selectedWorkType.setDuration(selectedWorkType.getDefaultDuration());
                setDurationText(selectedWorkType.getDefaultDuration());
            }
            // The duration row is hidden only when all three flags are false. A fixed-duration
            // type with a null bundle hides it, but the same type with a bundle that allows manual
            // selection shows it, with input disabled.
            boolean isBundleValid = carsForOrderBundle != null && !carsForOrderBundle.getTransportItems().isEmpty();
            boolean isBundleEmptyAndCanUseManualSelect = carsForOrderBundle != null && carsForOrderBundle.isCanUseManualSelectMode();
            boolean isDurationAvailable = selectedWorkType.isCanChangeDuration();

            durationInput.setEnabled(isDurationAvailable);
            if (!isDurationAvailable && !isBundleValid && !isBundleEmptyAndCanUseManualSelect) {
                durationGroup.setVisibility(GONE);
            } else {
                durationGroup.setVisibility(VISIBLE);
            }
            workAttrsHintClickable.setEnabled(true);
        } else {
            durationGroup.setVisibility(GONE);
            workAttrsHintClickable.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));
            // The watcher is detached while clearing, so the empty text is not reformatted and
            // afterTextChanged neither writes duration 0 nor clears transport times. The field is
            // read into a local because it is nullable.
            TextWatcher watcher = durationWatcher;
            if (watcher != null) {
                durationInput.removeTextChangedListener(watcher);
            }
            durationInput.setText("");
            watcher = durationWatcher;
            if (watcher != null) {
                durationInput.addTextChangedListener(watcher);
            }
        }
    }

    /**
     * Places the cursor at the first space of the formatted text, so further typing lands in the
     * number rather than after the unit.
     */
    private void moveCursorToUnit() {
        if (durationInput.getText() != null) {
            String text = durationInput.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                int spaceIndex = text.indexOf(" ");
                durationInput.setSelection(spaceIndex);
            }
        }
    }

    /**
     * One drawable instance is shared by all four arrows; in right-to-left layouts each is turned
     * 180 degrees to point the other way.
     */
    private void setupArrowIcons() {
        Drawable d = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrow_default_v);
        workTypeSelectIcon.setImageDrawable(d);
        workAttrsSelectIcon.setImageDrawable(d);
        commentHintIcon.setImageDrawable(d);
        dateTimeSelectIcon.setImageDrawable(d);
        if (ThemeUtils.isRtl()) {
            workTypeSelectIcon.setRotation(180.0f);
            workAttrsSelectIcon.setRotation(180.0f);
            commentHintIcon.setRotation(180.0f);
            dateTimeSelectIcon.setRotation(180.0f);
        }
    }

    /**
     * Non-digits are stripped before parsing, so "12 h" sets duration 12. Empty text, or text with
     * no digits, sets duration 0, which getValidationErrorMessage reports as missing. A digit run
     * too large for an int throws NumberFormatException, which is caught, so the previous duration
     * stays.
     */
    private void applyDurationFromInput() {
        WorkType selectedType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        JaldaToOrderManager.getInstance().setWorkType(selectedType);
        String text = durationInput.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            String numberString = text.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(numberString)) {
                try {
                    if (selectedType != null) {
                        selectedType.setDuration(Integer.parseInt(numberString));
                    }

                } catch (NumberFormatException e) {
                }
            } else {
                if (selectedType != null) {
                    selectedType.setDuration(0);
                }
            }
        } else {
            if (selectedType != null) {
                selectedType.setDuration(0);
            }
        }
    }

    /**
     * Only an AppCompatActivity host can show the dialog. It opens at getPreOrderDate, receives
     * the current loaded flag, and reports back through this view's DateTimePickerListener
     * methods.
     */
    private void showDatePicker() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            FragmentActivity compatActivity = (AppCompatActivity) context;
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setInitialCalendar(getPreOrderDate());
            dialog.setLoaded(loaded);
            dialog.setListener(this);
            dialog.show(compatActivity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Pairs with showLoader: loaded mirrors whether the progress bar is hidden.
     */
    private void hideLoader() {
        loaded = true;
        loadProgress.setVisibility(GONE);
    }

    private void onTimeZoneError(Throwable throwable) {
        hideLoader();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Returns null when there is no uncreated order or its departure is "now"; otherwise the
     * stored departure converted by TimeProvider into the order's departure timezone.
     */
    private Date getBundleTime() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            if (uncreatedOrder.isDepartureTimeNow()) {
                return null;
            } else {
                return TimeProvider.getInstance().getCalendarInTimeZone(uncreatedOrder.getDepartureTimeInDateFormat(),
                        uncreatedOrder.getDepartureTimezone()).getTime();
            }
        } else {
            return null;
        }
    }

    /**
     * Starts from the current time and switches to the stored departure only for a pre-order with
     * a non-null departure. The result is converted into the departure timezone, and null is
     * passed as the timezone when there is no order.
     */
    @NonNull
    private Calendar getPreOrderDate() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        Calendar calendar = TimeProvider.getInstance().toCalendar(TimeProvider.getInstance().getCurrentTime(false));
        if (uncreatedOrder != null) {
            if (!uncreatedOrder.isDepartureTimeNow()) {
                Date departure = uncreatedOrder.getDepartureTimeInDateFormat();
                if (departure != null) {
                    calendar.setTime(departure);
                }
            }
        }
        TaxophoneTimeZone taxophoneTimeZone = uncreatedOrder != null ? uncreatedOrder.getDepartureTimezone() : null;
        return TimeProvider.getInstance().getCalendarInTimeZone(calendar.getTime(), taxophoneTimeZone);
    }

    private void showLoader() {
        loaded = false;
        loadProgress.setVisibility(VISIBLE);
    }

    /**
     * With watcherActive false, the watcher still reformats and moves the cursor, but the value is
     * not written back into the work type and transport times are kept.
     */
    private void setDurationText(int duration) {
        watcherActive = false;
        durationInput.setText(formatHours(String.valueOf(duration)));
        watcherActive = true;
    }

    private void setupProgressColor() {
        Drawable drawable = loadProgress.getIndeterminateDrawable();
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing if there is no uncreated order or the date is null. Otherwise it stores the
     * time, marks the order as not departing now, and updates the date label.
     */
    private void setDepartureTime(Date departureTimeInDateFormat) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if ((uncreatedOrder != null) && (departureTimeInDateFormat != null)) {
            uncreatedOrder.setDepartureTime(departureTimeInDateFormat);
            uncreatedOrder.setDepartureTimeNow(false);
            dateTimeText.setText(DateUtils.formatDateTime(departureTimeInDateFormat));
        }
    }

    /**
     * With no work type, the attributes row stays visible in the disabled color. With a type, it
     * is shown in the accent color only when the type has requirements, and hidden otherwise.
     */
    private void updateAttrsState() {
        WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        if (workType == null) {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
            attrsGroup.setVisibility(VISIBLE);
        } else {
            List<Requirement> requirements = workType.getRequirements();
            boolean available = (requirements != null) && !requirements.isEmpty();
            attrsGroup.setVisibility(available ? VISIBLE : GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), available ? R.color.secondary_accent_color :
                    R.color.track_item_disable_text_color));
        }
    }

    /**
     * attrsHint is the same instance on every call, so the list is emptied before re-adding it;
     * adding it while it is still a child would fail because a view can have only one parent.
     */
    private void updateAttrsList() {
        WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        List<Requirement> requirements = null;
        if (workType != null) {
            requirements = workType.getRequirements();
        }
        if ((workType == null) || (requirements == null) ||
                requirements.isEmpty()) {
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        } else {
            attrsList.removeAllViews();
            boolean hasRequirements = false;
            for (Requirement requirement : requirements) {
                if ((requirement == null) || (requirement.getValue() == null)) {
                    continue;
                }
                // Only requirements flagged for display count. A BOOL requirement is shown only
                // when true, and any other type is shown regardless of its value. hasRequirements
                // is set only after a view is added, so a list of false booleans falls back to the
                // hint.
                if (requirement.getValue().isNeedToShowAttr()) {
                    if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                        if (requirement.getValue().getBooleanValue()) {
                            RequirementView requirementView =
                                    new RequirementView(getContext());
                            requirementView.setRequirement(requirement);
                            attrsList.addView(requirementView);
                        } else {
                            continue;
                        }
                    } else {
                        RequirementView requirementView = new RequirementView(getContext());
                        requirementView.setRequirement(requirement);
                        attrsList.addView(requirementView);
                    }
                    hasRequirements = true;
                }
            }
            if (!hasRequirements) {
                attrsList.removeAllViews();
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }
        }
    }

    /**
     * Inflated with no parent so it can later be added to attrsList; returns null when the layout
     * root is not a TextView.
     */
    private TextView inflateAttrsHint(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_attr_hint, null);
        if (view instanceof TextView) {
            return (TextView) view;
        }
        return null;
    }

    /**
     * Keeps only digits and drops leading zeros before formatting: "007" gives "7" in the hours
     * format, while null, "", "abc" or "000" give "".
     */
    private String formatHours(@Nullable CharSequence s) {
        if (!TextUtils.isEmpty(s)) {
            String durationString = s.toString().replaceAll("\\D", "")
                    .replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(durationString)) {
                return String.format(getContext().getString(R.string.special_transport_request_hours_abbr),
                        durationString);
            }
        }
        return "";
    }

    /**
     * Acts only while the manager is active, this view is attached, and isJaldaToAvailable is
     * false. The order's departure is used if set; otherwise the default pre-order date is written
     * into the order.
     */
    public void updatePreOrderTime() {
        if (JaldaToOrderManager.getInstance().isActive() && isAttachedToWindow()) {
            if (!JaldaToOrderManager.getInstance().isJaldaToAvailable()) {
                dateTimeLabel.setText(R.string.special_transport_request_time_label);
                Date departureTime = getBundleTime();
                if (departureTime == null) {
                    departureTime = PreOrderDates.getDefaultDate().getTime();
                    setDepartureTime(departureTime);
                } else {
                    setDepartureTime(departureTime);
                }
                dateTimeText.setText(DateUtils.formatDateTime(departureTime));
            }
        }
    }

    @Override
    public void onDismissed() {

    }

    /**
     * Stores the date only when it is after the default pre-order date or before the minimum date
     * for the client's crew type; dates between the two are not stored here.
     */
    @Override
    public void onDateChanged(String time, Date selectedDate) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType jaldaToCrewType =
                CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
        Date defaultPreOrderDate = PreOrderDates.getDefaultDate().getTime();
        Date minPreOrderDate = PreOrderDates.getMinDate(false, jaldaToCrewType).getTime();
        if ((selectedDate.compareTo(defaultPreOrderDate) > 0) ||
                (selectedDate.compareTo(minPreOrderDate) < 0)) {
            setDepartureTime(selectedDate);
        }
    }

    /**
     * Stores the chosen time, reloads cars for it, and clears the manager's transport item times.
     */
    @Override
    public void onDateTimeSelected(Date selectedDate) {
        setDepartureTime(selectedDate);
        loadCars();
        JaldaToOrderManager.getInstance().clearTransportItemTimes();
    }

    @Override
    public void onCancel() {

    }

    /** The form is shown with every field the request needs filled. */
    private boolean canContinue() {
        return isShown() && getValidationErrorMessage() == -1;
    }

    /**
     * Returns false with no listener, while the view is not shown, or while a required field is
     * missing. On success the keyboard is hidden before onSubmit.
     */
    public boolean validateForm() {
        if (listener != null) {
            if (canContinue()) {
                hideKeyboard(durationInput);
                listener.onSubmit();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the string resource of the first problem, checking the work type before duration, or
     * -1 when none. A selected type with duration 0 yields the duration message.
     */
    public int getValidationErrorMessage() {
        WorkType selectedWorkType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        if (selectedWorkType == null) {
            return R.string.special_transport_request_type_not_selected; // not selected
        } else if (selectedWorkType.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected; // not selected
        }
        return -1;
    }

    /** The message of the first unfilled field, or -1 when the form is complete. */
    public int findIncompletePage() {
        return getValidationErrorMessage();
    }

    /** A refresh of the view fills every field again. */
    @Override
    protected void updateView() {
        refreshAll();
    }

    /**
     * The timezone request starts first and completes later. updateWorkType runs before the
     * attribute updates, and all of them read the same selected type from the manager.
     */
    protected void refreshAll() {
        loadTimeZone();
        updateWorkType();
        updateAttrsState();
        updateAttrsList();
        updateComment();
        updatePreOrderTime();
        hideKeyboard(this);
    }

    /**
     * Cars are requested on every attach, since onDetachedFromWindow cancels any pending load.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCars();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending loads before detaching, so no callback touches the widgets after the
        // view leaves the window.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    // The bottom panel opens the request form.
    public void open() {
        // Visibility is set before the inherited refresh so that isShown-based checks see the form
        // as visible.
        setVisibility(VISIBLE);
        refresh();
    }
}
