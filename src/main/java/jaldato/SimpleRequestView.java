/*
 * Builds and drives the screen for a simple special-transport request, where the user picks a
 * departure time, enters a work duration in hours, and opens sub-steps for attributes and a
 * comment. Every user input is written straight into the shared JaldaToOrderManager draft: the
 * switch sets the draft flag and default date, the pickers set the draft date, and the duration
 * field sets the draft limit. updateView reads the same manager back to sync the switch, duration,
 * comment and attributes. The date/time block is shown without animation only after its height has
 * been measured, and animated after that when the switch changes.
 */
package jaldato;
import app.jaldato.RequirementView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.DateTimePickerDialog;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import app.melmeza.JaldaToOrderManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import requirements.RequirementsManager;

import time.TimeProvider;

/**
 * Простой заказ спецтранспорта: время подачи, продолжительность работы, атрибуты и комментарий.
 */
public class SimpleRequestView extends OverScrollBaseView implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.DateTimePickerListener {
    /**
     * Receives step navigation, submit and duration-click events; every call site checks it for
     * null, so the view works without one.
     */
    private Listener listener;
    private boolean skipFocus;
    private EditText durationInput;
    private TextWatcher durationWatcher;
    /**
     * The clickable areas are separate from the labels they sit over, and each one is wired to its
     * own handler in setupViews.
     */
    private View dateTimeClickableArea;
    private View durationClickable;
    private View commentHintClickable;
    private View attrsHintClickable;
    private TextView titleView;
    private SwitchCompat requirementsSwitch;
    private TextView dateTimeLabel;
    private TextView dateTimeView;
    private TextView durationLabel;
    private ConstraintLayout commentsContainer;
    private ConstraintLayout attrsContainer;
    private TextView attrsHint;
    private TextView commentHint;
    private TextView commentView;
    private TextView attrsView;
    private ConstraintLayout dateTimeContainer;
    /**
     * Measured height of the date/time container, 0 until the first layout pass; expanding it
     * without animation needs this as the target height.
     */
    private int containerHeight;
    /**
     * False only while showDuration sets the text, so a value set from code does not move the
     * cursor as user typing would.
     */
    private boolean watcherEnabled = true;

    public SimpleRequestView(Context context) {
        super(context);
        initView();
    }

    public interface Listener {
        void onRequestSelected(OrderStep step);

        void onSubmit();

        void onDurationChanged(int duration);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The animated flag picks an expand/collapse animation; otherwise the height and visibility
     * are set at once.
     */
    private void setDateTimeVisible(boolean visible, boolean animated) {
        if (animated) animateDateTimeVisible(visible);
        else setDateTimeVisibleAnimated(visible);
    }

    /**
     * The comment block is shown only when OrderFacade allows order comments.
     */
    private boolean isTransportRequestEnabled() {
        return OrderFacade.getInstance().isOrderCommentAllowed();
    }

    /**
     * Keeps only the digits, drops leading zeros, and puts the number into the hours-abbreviation
     * resource. For example, "05" gives "5", while "000" or "" gives the number 0.
     */
    private String formatHours(CharSequence hours) {
        String format = getContext().getString(R.string.special_transport_request_hours_abbr);
        if (!TextUtils.isEmpty(hours)) {
            // Digits are stripped from the whole field text, so any suffix that formatHours added
            // earlier is discarded before the text is formatted again.
            String number = hours.toString().replaceAll("\\D", "")
                    .replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(number)) {
                return String.format(format, number);
            }
        }
        return String.format(format, 0);
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_simple_request_view, this, true);
        bindViews();
        setupViews();
    }

    /**
     * The watcher reformats each edit into the hours format and saves the digits as the draft
     * limit; it must exist before setupDurationInput attaches it.
     */
    private void initDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The watcher is removed while setText runs. Otherwise setText would call
                // onTextChanged again and loop forever.
                if (durationInput != null) {
                    durationInput.removeTextChangedListener(durationWatcher);
                    durationInput.setText(formatHours(charSequence));
                    durationInput.addTextChangedListener(durationWatcher);
                    // The raw edited text is passed, not the formatted one; setDuration strips
                    // non-digits anyway, so both give the same number.
                    setDuration(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs once per edit, after the reformatting, so the cursor lands inside the
                // newly formatted text.
                if (watcherEnabled) {
                    moveDurationCursor();
                }
            }
        };
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        durationInput = findViewById(R.id.duration);
        requirementsSwitch = findViewById(R.id.requirements_switch);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeView = findViewById(R.id.date_time);
        durationLabel = findViewById(R.id.duration_label);
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
        dateTimeContainer = findViewById(R.id.date_time_container);
        durationClickable = findViewById(R.id.duration_clickable);
        commentHintClickable = findViewById(R.id.comment_hint_clickable);
        attrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
        commentsContainer = findViewById(R.id.comments_container);
        attrsContainer = findViewById(R.id.attrs_container);
        attrsHint = findViewById(R.id.attrs_hint);
        commentHint = findViewById(R.id.comment_hint);
        attrsView = findViewById(R.id.attrs);
        commentView = findViewById(R.id.comment);

        // The scroll container gets the base class's over-scroll behaviour.
        configureOverScroll(findViewById(R.id.sp_transport_scroll));
    }


    private void refreshView(View view) {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }

    /**
     * Returns true when there is no current crew type, so the attributes block stays visible in
     * that case too.
     */
    private boolean hasRequirements() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (currentCrewType != null)
            return !CollectionUtils.isEmpty(
                    RequirementsManager.getInstance().getRequirements(currentCrewType));
        else
            return true;
    }

    /**
     * Forces each field to redraw and lay out again; updateView posts this with a delay after it
     * changes the texts.
     */
    private void refreshFields() {
        refreshView(requirementsSwitch);
        refreshView(dateTimeLabel);
        refreshView(dateTimeView);
        refreshView(durationLabel);
        refreshView(durationInput);
        refreshView(attrsHint);
        refreshView(attrsView);
        refreshView(commentHint);
        refreshView(commentView);
    }

    /**
     * Measures the container only once. The listener removes itself on the first global layout,
     * stores the measured height, and then applies the draft-based visibility without animation.
     */
    private void measureContainer() {
        if (containerHeight <= 0) {
            if (dateTimeContainer != null) {
                dateTimeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        dateTimeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The height is checked again because an earlier listener may already have
                        // filled it in.
                        if (containerHeight <= 0) {
                            containerHeight = dateTimeContainer.getMeasuredHeight();
                            setDateTimeVisible(!JaldaToOrderManager.getInstance().isDraftAvailable(), false);
                        }
                    }
                });
            }
        }
    }
    /**
     * Called at the end of the expand animation to make the container fully opaque and fill in the
     * departure time.
     */
    private void showDateTime() {
        if (dateTimeContainer != null) {
            dateTimeContainer.setVisibility(View.VISIBLE);
            dateTimeContainer.setAlpha(1f);
        }
        refreshBundleTime();
    }

    private void hideDateTime() {
        if (dateTimeContainer != null) {
            dateTimeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Expansion animates to the stored containerHeight, so it relies on measureContainer having
     * run first.
     */
    private void animateDateTimeVisible(boolean visible) {
        if (visible) {
            ViewFadeAnimations.expandView(dateTimeContainer, containerHeight, this::showDateTime);
        } else {
            ViewFadeAnimations.collapseView(dateTimeContainer, this::hideDateTime);
        }
    }


    /**
     * One arrow drawable is shared by all three hint icons.
     */
    private void setupHintIcons() {
        Drawable leaveCommentDrawable = BitmapUtils.getDrawable(getContext(),
                R.drawable.ic_arrow_back);

        ImageView dateTimeHintSelectIcon = findViewById(R.id.date_time_hint_select_icon);
        dateTimeHintSelectIcon.setImageDrawable(leaveCommentDrawable);

        ImageView attrsHintSelectIcon = findViewById(R.id.work_attrs_hint_select_icon);
        attrsHintSelectIcon.setImageDrawable(leaveCommentDrawable);

        ImageView commentHintSelectIcon = findViewById(R.id.comment_hint_icon);
        commentHintSelectIcon.setImageDrawable(leaveCommentDrawable);
    }

    /**
     * The focus listener on the duration field is attached here, so it exists only if the
     * attributes hint area was found.
     */
    private void setupAttrsClick() {
        if (attrsHintClickable != null) {
            attrsHintClickable.setOnClickListener(this::onAttrsClick);

            if (durationInput != null) {
                durationInput.setOnFocusChangeListener(this::onDurationFocusChange);
            }
        }
    }

    /**
     * Before moving to the attributes step, it drops focus from the duration field, moves the
     * cursor to the end and hides the keyboard.
     */
    private void onAttrsClick(View v) {
        if (durationInput != null) {
            skipFocus = false;
            durationInput.clearFocus();
            durationInput.setSelection(durationInput.getText().length());
            hideKeyboard(durationInput);
        }
        if (listener != null) {
            listener.onRequestSelected(OrderStep.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
        }
    }

    private void setupCommentHintClick() {
        if (commentHintClickable != null) {
            commentHintClickable.setOnClickListener(this::onCommentHintClick);
        }
    }

    private void onDurationFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            isAttachedToWindow();
        }
    }

    /**
     * Same focus and keyboard cleanup as onAttrsClick, then asks the listener to open the comment
     * step.
     */
    private void onCommentHintClick(View v) {
        if (durationInput != null) {
            skipFocus = false;
            durationInput.clearFocus();
            durationInput.setSelection(durationInput.getText().length());
            hideKeyboard(durationInput);
        }
        if (listener != null) {
            listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    private void setupDateTimeClick() {
        if (dateTimeClickableArea != null) {
            dateTimeClickableArea.setOnClickListener(this::onDateTimeClick);
        }
    }

    /**
     * It hides the keyboard before opening the dialog, but does not move the cursor as the other
     * handlers do.
     */
    private void onDateTimeClick(View v) {
        if (durationInput != null) {
            skipFocus = false;
            durationInput.clearFocus();
            hideKeyboard(durationInput);
        }
        openDateTimePicker();
    }

    /**
     * With the switch off, the draft falls back to the default pre-order date and the draft flag
     * is set, so no explicit time is kept.
     */
    private void applyRequirementsDefault() {
        if (requirementsSwitch != null && !requirementsSwitch.isChecked()) {
            Date date = MenuSelectPreOrderView.PreOrderDates.getDefaultCalendar().getTime();
            JaldaToOrderManager.getInstance().setDraftDate(date);
            JaldaToOrderManager.getInstance().setDraftFlag(true);
        }
    }

    private void setupDurationClick() {
        if (durationClickable != null) {
            durationClickable.setOnClickListener(this::onDurationClick);
        }
    }

    /**
     * Reports the parsed current duration (0 when the field has no digits), then opens the
     * keyboard on the field.
     */
    private void onDurationClick(View v) {
        if (durationInput != null) {
            if (listener != null)
                listener.onDurationChanged(getDuration());
        }
        // Runs even when durationInput is null, outside the null check above.
        showKeyboard(durationInput);
    }

    private void setupDurationInput() {
        if (durationInput != null) {
            durationInput.addTextChangedListener(durationWatcher);
            durationInput.setOnEditorActionListener(this::onDurationEditorAction);
        }
    }

    /**
     * Only IME_ACTION_DONE does anything: it drops focus and hides the keyboard. The method
     * returns true for every action, so the IME never handles any action itself.
     */
    private boolean onDurationEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (durationInput != null) {
                    skipFocus = false;
                    durationInput.clearFocus();
                    durationInput.setSelection(durationInput.getText().length());
                    hideKeyboard(v);
                }
                break;
        }
        return true;
    }

    private void setupRequirementsSwitch() {
        if (requirementsSwitch != null) {
            requirementsSwitch.setOnCheckedChangeListener(this::onRequirementsSwitched);
        }
    }

    /**
     * Checked means an explicit time is wanted: the draft flag becomes false and the date block
     * expands. Either way, the draft date is reset to the default pre-order date, which discards
     * any time picked before.
     */
    private void onRequirementsSwitched(CompoundButton compoundButton, boolean checked) {
        JaldaToOrderManager.getInstance().setDraftFlag(!checked);
        final Date date = MenuSelectPreOrderView.PreOrderDates.getDefaultCalendar().getTime();
        JaldaToOrderManager.getInstance().setDraftDate(date);
        setDateTimeVisible(checked, true);
        if (durationInput != null) {
            skipFocus = false;
            durationInput.clearFocus();
            durationInput.setSelection(durationInput.getText().length());
            hideKeyboard(durationInput);
        }
    }

    /**
     * The dialog needs the activity's fragment manager, so nothing opens in any other kind of
     * context. The chosen value comes back through onDateTimeSelected.
     */
    private void openDateTimePicker() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            DateTimePickerDialog mPickDateTimeDialog = new DateTimePickerDialog();
            // The dialog starts from the current departure time in the departure timezone.
            mPickDateTimeDialog.setInitialCalendar(getPreOrderDate());
            mPickDateTimeDialog.setMode(DateTimePickerDialog.DateTimeMode.DATE_TIME);
            mPickDateTimeDialog.setListener(this);
            mPickDateTimeDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Показывает или скрывает контейнер даты и времени без анимации
     */
    private void setDateTimeVisibleAnimated(boolean visible) {
        if (dateTimeContainer != null) {
            if (visible) {
                // A visible request with no measured height yet is treated as hidden, because
                // there is no height to set.
                if (containerHeight > 0) {
                    ViewLayoutUtils.setHeight(
                            dateTimeContainer,
                            containerHeight);
                    dateTimeContainer.setVisibility(View.VISIBLE);
                    dateTimeContainer.setAlpha(1f);
                } else {
                    // The container is set to 1 pixel rather than 0, and the collapse path below
                    // uses the same value.
                    ViewLayoutUtils.setHeight(
                            dateTimeContainer,
                            1);
                    dateTimeContainer.setVisibility(View.GONE);
                    dateTimeContainer.setAlpha(0f);
                }
            } else {
                ViewLayoutUtils.setHeight(
                        dateTimeContainer,
                        1);
                dateTimeContainer.setVisibility(View.GONE);
                dateTimeContainer.setAlpha(0f);
            }
        }
    }

    /**
     * Returns null when the view is not attached. Otherwise it builds one line per shown
     * requirement of the current crew type: BOOL values are included only when true, and all other
     * types are always included.
     */
    private String getAttributesString() {
        if (isAttachedToWindow()) {
            StringBuilder attrSb = new StringBuilder();
            CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                List<Requirement> requirementList = RequirementsManager.getInstance().filterRequirements(
                        currentCrewType, true, false);
                if (!CollectionUtils.isEmpty(requirementList)) {
                    for (Requirement requirement : requirementList) {
                        if (requirement != null && requirement.getValue() != null && requirement.getValue().isNeedToShowAttr()) {
                            if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                                if (requirement.getValue().getBooleanValue()) {
                                    // A temporary RequirementView is used only to format the
                                    // requirement's text the same way the requirement list shows
                                    // it.
                                    RequirementView attrView = new RequirementView(getContext());
                                    attrView.setRequirement(requirement);
                                    attrView.refresh();
                                    attrSb.append(attrView.getText());
                                    attrSb.append("\n");
                                }
                            } else {
                                RequirementView attrView = new RequirementView(getContext());
                                attrView.setRequirement(requirement);
                                attrView.refresh();
                                attrSb.append(attrView.getText());
                                attrSb.append("\n");
                            }
                        }
                    }
                }
            }
            String result = attrSb.toString();
            // Removes the trailing newline. For example, "A\nB\n" becomes "A\nB"; an empty builder
            // has no newline and stays "".
            final int lastIndexOf = result.lastIndexOf("\n");
            if (lastIndexOf != -1)
                result = result.substring(0, lastIndexOf);
            return result;
        }
        return null;
    }

    /**
     * Returns null while a draft is available. Otherwise it returns the departure date converted
     * to the manager's timezone.
     */
    private Date getBundleTime() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (!manager.isDraftAvailable()) {
            Date remoteTime = manager.getDepartureDate();
            return TimeProvider.getInstance().toTimeZone(remoteTime,
                    manager.getTimezone()).getTime();
        } else {
            return null;
        }
    }

    /**
     * Updates the label and time only when the manager is active and holds a concrete departure
     * time, not a draft.
     */
    public void refreshBundleTime() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (manager.isActive()) {
            boolean isCurrent = !manager.isDraftAvailable();
            if (isCurrent) {
                if (dateTimeLabel != null && dateTimeView != null) {
                    dateTimeLabel.setText(R.string.special_transport_request_time_label);
                    // getBundleTime cannot return null here, because this branch runs only when no
                    // draft is available.
                    dateTimeView.setText(DateUtils.formatDateTime(getBundleTime()));
                }
            }
        }
    }

    /**
     * @return дата предзаказа в часовом поясе подачи
     */
    @NonNull
    private Calendar getPreOrderDate() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Starts from the current time and replaces it with the departure date only when a
        // concrete date is set and not null.
        Calendar selectedDate = TimeProvider.getInstance()
                .toCalendar(TimeProvider.getInstance().getCurrentDate(false));

        boolean hasDate = manager.isDraftAvailable();
        if (!hasDate) {
            Date dateTime = manager.getDepartureDate();
            if (dateTime != null) {
                selectedDate.setTime(dateTime);
            }
        }

        // The conversion uses the timezone of the uncreated order's departure, not the manager's
        // timezone that getBundleTime uses.
        TaxophoneTimeZone departureTimezone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
        return TimeProvider.getInstance().toTimeZone(selectedDate.getTime(), departureTimezone);
    }

    /**
     * Parses only the digits of the field, so a formatted text like the hours string gives its
     * number; no digits gives 0.
     */
    private int getDuration() {
        if (durationInput != null) {
            String duration = durationInput.getText()
                    .toString()
                    .replaceAll("\\D", "");
            if (!TextUtils.isEmpty(duration)) {
                return NumberUtils.parseInt(duration);
            }
        }
        return 0;
    }

    /**
     * This still triggers onTextChanged, which formats the text again and saves the value as the
     * draft limit. Only the cursor move in afterTextChanged is skipped.
     */
    public void showDuration(int duration) {
        if (durationInput != null) {
            watcherEnabled = false;
            durationInput.setText(formatHours(String.valueOf(duration)));
            watcherEnabled = true;
        }
    }

    /**
     * Puts the cursor at the first space in the text, which keeps it right after the number when
     * the format has a space after it.
     */
    private void moveDurationCursor() {
        if (durationInput != null && durationInput.getText() != null) {
            String value = durationInput.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                int cursorPos = value.indexOf(" ");
                durationInput.setSelection(cursorPos);
            }
        }
    }

    /**
     * A null date is ignored. A picked date is stored as the draft date, and the draft flag is
     * cleared so the explicit time counts.
     */
    private void setDepartureTime(final Date dateTime) {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (dateTime != null) {
            manager.setDraftDate(dateTime);
            manager.setDraftFlag(false);
            if (dateTimeView != null) {
                String dateStr = DateUtils.formatDateTime(dateTime);
                dateTimeView.setText(dateStr);
            }
        }
    }

    /**
     * Empty input or input with no digits stores a limit of 0. A digit run too long for int, such
     * as "99999999999", throws inside parseInt; the exception is caught, so the previous limit
     * stays.
     */
    private void setDuration(final String value) {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (!TextUtils.isEmpty(value)) {
            String duration = value.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(duration)) {
                try {
                    int draftLimit = Integer.parseInt(duration);
                    manager.setDraftLimit(draftLimit);
                } catch (NumberFormatException e) {
                }
            } else {
                manager.setDraftLimit(0);
            }
        } else {
            manager.setDraftLimit(0);
        }
    }

    /**
     * Проверяет указанную продолжительность
     *
     * @return ресурс строки с ошибкой или -1, если ошибки нет
     */
    public int getValidationError() {
        // Reads the manager's priority value, the same value updateView shows in the duration
        // field, and treats 0 as an unset duration.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (manager.getPriority() == 0) {
            // Продолжительность не указана
            return R.string.special_transport_request_duration_not_selected;
        }
        return -1;
    }

    /**
     * Back is consumed only when a listener exists and the keyboard is open. In that case it hides
     * the keyboard and submits.
     */
    public boolean handleBackPressed() {
        if (listener != null && isKeyboardShown()) {
            hideKeyboard(durationInput);

            listener.onSubmit();
            return true;
        } else {

            return false;
        }
    }


    /**
     * Сохраняет выбранную дату, если она позже даты по умолчанию
     * или раньше даты предзаказа для типа экипажа спецтранспорта
     *
     * @param pickerName отображаемое значение
     * @param newDate    выбранная дата
     */
    @Override
    public void onDateChanged(String pickerName, Date newDate) {
        // The range uses the special-transport crew type of the current client, not the crew type
        // currently selected in the repository.
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        final CrewType type = CrewTypeRepository.getInstance().getJaldaToType(info);
        final Date defaultDate = MenuSelectPreOrderView.PreOrderDates.getDefaultCalendar().getTime();
        final Date differentDate = MenuSelectPreOrderView.PreOrderDates.getCalendarForType(false, type).getTime();
        // A date is saved only if it is later than the default pre-order date or earlier than the
        // crew type's date; dates between the two are ignored.
        if (newDate.compareTo(defaultDate) > 0
                || newDate.compareTo(differentDate) < 0) {
            setDepartureTime(newDate);
        }
    }

    @Override
    public void onDismissed() {
    }

    /**
     * The result of the DateTimePickerDialog opened by openDateTimePicker; it saves the date and
     * shows it.
     */
    @Override
    public void onDateTimeSelected(Date newDate) {
        setDepartureTime(newDate);
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Before the first measurement the listener from measureContainer applies the visibility,
        // so this only re-applies it on later attaches.
        if (containerHeight > 0) {
            setDateTimeVisible(!JaldaToOrderManager.getInstance()
                    .isDraftAvailable(), false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the keyboard before detaching so it is not left open for a view that is no longer
        // shown.
        skipFocus = false;
        if (durationInput != null) {
            hideKeyboard(durationInput);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void updateView() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (requirementsSwitch != null) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            // setChecked calls onRequirementsSwitched only when the state actually changes. If it
            // does, the date block animates and the draft date is reset to the default.
            requirementsSwitch.setChecked(
                    Boolean.valueOf(!orderManager.isDraftAvailable()));
            // Runs after the switch is synced, so an unchecked switch always ends with the default
            // draft date and the draft flag set.
            applyRequirementsDefault();
        }
        showDuration(manager.getPriority());
        if (commentView != null) {
            String comment = manager.getComment();
            commentView.setText(comment);
            commentView.setVisibility(
                    TextUtils.isEmpty(comment) ?
                            View.GONE :
                            View.VISIBLE);
        }
        if (attrsContainer != null) {
            // The attributes container is shown by hasRequirements, while the attribute text below
            // hides itself when empty, so a visible container may show only its hint.
            attrsContainer.setVisibility(hasRequirements() ?
                    View.VISIBLE :
                    View.GONE);
        }
        if (attrsView != null) {
            // Returns null when the view is not attached; TextUtils.isEmpty treats null as empty,
            // so the text view is then hidden.
            String attr = getAttributesString();
            attrsView.setText(attr);
            attrsView.setVisibility(
                    TextUtils.isEmpty(attr) ?
                            View.GONE :
                            View.VISIBLE);
        }
        // The redraw is delayed by 100 ms and runs after the texts and visibilities above have
        // been set.
        this.postDelayed(this::refreshFields, 100);
    }

    private void setupViews() {
        // Any one missing view skips all the texts and all the listener setup, leaving the screen
        // without interaction.
        if (titleView != null
                && requirementsSwitch != null
                && dateTimeLabel != null
                && durationLabel != null
                && dateTimeClickableArea != null
                && durationInput != null
                && commentHintClickable != null
                && durationClickable != null
                && attrsHintClickable != null
                && commentsContainer != null
                && attrsContainer != null
                && attrsHint != null
                && commentHint != null
        ) {
            titleView.setText(R.string.special_transport_request_title);
            requirementsSwitch.setText(R.string.simple_bundle_select_time);
            dateTimeLabel.setText(R.string.special_transport_request_time_label);
            durationLabel.setText(R.string.special_transport_request_work_duration);
            setupDateTimeClick();
            setupHintIcons();
            // The height measurement starts before any listener can call for an animated
            // visibility change.
            measureContainer();
            setupRequirementsSwitch();
            // Must come before setupDurationInput, which attaches the watcher created here.
            initDurationWatcher();
            setupDurationInput();
            setupDurationClick();
            setupCommentHintClick();
            setupAttrsClick();
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
            commentHint.setText(R.string.address_editable_entrance_comment);
            commentsContainer.setVisibility(isTransportRequestEnabled() ?
                    View.VISIBLE : View.GONE);
        }
    }


}
