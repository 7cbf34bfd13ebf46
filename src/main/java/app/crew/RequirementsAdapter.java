/*
 * Shows an order's requirements as rows and keeps the edits made in them. setRequirements stores
 * the list and, while the order is uncreated, puts a comment row and a phone row at the top.
 * getItemViewType turns each row into a value-type ordinal or a negative id, and
 * onCreateViewHolder and the holder constructor use that to build the matching view and find its
 * children. Each bind writes user edits back into the requirement and the shared list, then pushes
 * the requirement through a relay. That relay reaches listener.onRequirementSelected after a 250
 * ms debounce. Row taps go to listener.onRequirementAction or to itemClickListener. Set the order
 * mode before setRequirements, and set the listener and subscription before edits happen, or those
 * edits are never delivered.
 */
package app.crew;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import locale.LocaleProvider;

import attrs.AccelerationAttrText;
import requirementviews.BoolRequirementView;
import requirementviews.TextRequirementView;

import app.auth.AuthManager;
import app.order.OrderFacade;
import app.jaldato.RequirementsView;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter2;
import com.zenrenix.taxophone.view.view.base.NumberTextWatcher;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.NumberRequirementView;

import ru.tinkoff.decoro.MaskImpl;

import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

import ru.tinkoff.decoro.slots.Slot;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import relay.AddressRelay;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import time.TimeProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The adapter for displaying order requirements of any type
 * This version of {@link CheckableDrawableAdapter} can draw {@link Drawable} to it's RecyclerView
 */
public class RequirementsAdapter extends CheckableDrawableAdapter {

    /**
     * Null until setRequirements. The adapter keeps the caller's list object rather than a copy,
     * so the special rows inserted below and the edits holders write back by position also show up
     * in the caller's list.
     */
    @Nullable
    private List<Requirement> requirements;

    /**
     * Set in onAttachedToRecyclerView. scrollOnTouch does nothing while it is still null.
     */
    private RecyclerView recyclerView;

    private RequirementActionListener listener;
    private ItemClickListener itemClickListener;
    /**
     * Supplied by the caller. subscribeToClicks adds the relay subscription to it, so disposing it
     * stops delivery to the listener.
     */
    private CompositeDisposable subscription;
    /**
     * Carries every edited requirement from the holders to the subscription built in
     * subscribeToClicks.
     */
    private final AddressRelay<Requirement> requirementRelay = AddressRelay.create();
    /**
     * Null until setMode. Every check compares it with PARAMS, STATUS or HISTORY, so a null mode
     * binds rows without buttons, arrows or click handlers, and isStatusOrHistory is still false
     * for it.
     */
    private DisplayMode mode;
    /**
     * Only addSpecialRequirements reads this, so it must be set before setRequirements to have any
     * effect on the rows.
     */
    private MenuSelectRequirementsListView.OrderMode order = MenuSelectRequirementsListView.OrderMode.UNCREATED_ORDER;
    /**
     * These formats are shared by every holder. updateNumberText changes decimalFormat's minimum
     * fraction digits in place whenever it binds a decimal row.
     */
    private final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();

    /**
     * The context given here is used for every view, color, dimension and string lookup below.
     */
    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Inserts the comment row (id -100) and the phone row (id -200) only when the order is
     * uncreated, the feature is allowed and the bundle is not ready to create. For example, with
     * both allowed the comment row goes to index 0 and the phone row to index 1; with only the
     * phone allowed, the phone row goes to index 0. A null list is first replaced by an empty
     * ArrayList.
     */
    private void addSpecialRequirements() {
        if (requirements == null) requirements = new ArrayList<>();
        if (order == MenuSelectRequirementsListView.OrderMode.UNCREATED_ORDER) {
            // добавим комментарий (если он доступен)
            if (OrderFacade.getInstance().isCommentAllowed()) {
                // если есть специальный набор полей, то можно отображение не добавлять
                if (!JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
                    Requirement requirement = new Requirement();
                    // The row has no value, so bindRequirement sends it to bindSpecialRow, and its
                    // negative id picks a link view in onCreateViewHolder.
                    requirement.setRequirementId(-100);
                    // The contains check stops a second row from being inserted when the list
                    // already holds an equal requirement.
                    if (!requirements.contains(requirement)) {
                        requirements.add(0, requirement);
                    }
                }
            }
            // добавим номер телефона (если он доступен)
            if (OrderFacade.getInstance().isPhoneAllowed()) {
                // если есть специальный набор полей, то можно отображение не добавлять
                if (!JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
                    Requirement requirement = new Requirement();
                    requirement.setRequirementId(-200);
                    if (!requirements.contains(requirement)) {
                        // Index 1 keeps the phone row below the comment row whenever comments are
                        // allowed; otherwise it goes to the top.
                        requirements.add(OrderFacade.getInstance().isCommentAllowed() ? 1 : 0, requirement);
                    }
                }
            }
        }
    }

    /**
     * Used for number fields in STATUS and HISTORY so the value sits against the end edge.
     */
    private void alignTextRight(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * The cast assumes the view's layout params support margins; a view whose parent gives plain
     * LayoutParams would fail here.
     */
    private void resetRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = 0;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Views that are not TextViews are left as they are; only the right padding is cleared.
     */
    private void removePaddingRight(View view) {
        if (view instanceof TextView) {
            TextView textView = ((TextView) view);
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /**
     * These cases must match the ordinals that getItemViewType returns and that the holder
     * constructor compares with. Any other number, including the negative special ids and -1,
     * gives null, and onCreateViewHolder then builds a link view.
     */
    @Nullable
    private Requirement.ValueType valueTypeOf(int ordinal) {
        switch (ordinal) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }
    }

    /**
     * Returns null for null or empty text. Otherwise it inserts the text into a terminated decoro
     * mask and returns the mask's string. The mask's slots come from parsing the auth token after
     * replacing AuthProviderKeys.FROM with TO; with no token, the mask has no slots.
     */
    @Nullable
    private String translateString(@Nullable String text) {
        if(!TextUtils.isEmpty(text)&&text!=null) {
            String token = AuthManager.getInstance().getAuthToken();
            MaskImpl builder = MaskImpl.createTerminated(token == null ?
                    new Slot[0] :
                    new PhoneNumberUnderscoreSlotsParser().parseSlots(token.replace(AuthProviderKeys.FROM, AuthProviderKeys.TO)));
            builder.insertFront(text);
            return builder.toString();
        }
        return null;
    }

    /**
     * Takes a view type and is true only for the two special row ids, which use the link layout's
     * view ids.
     */
    private boolean isSpecialRequirementId(int viewType) {
        return viewType == -100 || viewType == -200;
    }

    /**
     * An offset of 0 puts the row's top edge at the top of the list.
     */
    private static void scrollToPosition(LinearLayoutManager manager, int position) {
        manager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Schedules a scroll that brings the touched row to the top. Returning false leaves the touch
     * unconsumed, so the field still gets focus, cursor placement and clicks.
     */
    private boolean scrollOnTouch(int pos, View v, MotionEvent event) {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // The scroll runs 500 ms after the touch on the current thread's looper, using the
                // layout manager captured now.
                new Handler().postDelayed(() ->
                        scrollToPosition(layoutManager, pos), 500);
            }
        }
        return false;
    }

    /**
     * Called on the main thread with each debounced requirement; does nothing without a listener
     * or requirement.
     */
    private void selectRequirement(@Nullable Requirement requirement) {
        if (requirement != null) {
            if (listener != null) {
                listener.onRequirementSelected(requirement);
            }
        }
    }

    private boolean isStatusOrHistory() {
        return mode == DisplayMode.STATUS || mode == DisplayMode.HISTORY;
    }

    /**
     * A change published while no listener is set is dropped, not queued, even if one is set
     * later.
     */
    private void publishRequirement(Requirement requirement) {
        if (listener != null) {
            requirementRelay.accept(requirement);
        }
    }

    /**
     * Sets the provider's locale as the process default and applies it to the base context's
     * resources, so strings read afterwards resolve against it. Contexts that are neither an
     * Application nor an AppCompatActivity are left unchanged.
     */
    private void applyLocale() {
        if (context instanceof Application) {
            Application aContext = (Application)context;

            Locale currentLocale = LocaleProvider.getInstance().getLocale();

            Configuration config = new Configuration();
            Locale.setDefault(currentLocale);
            config.locale = currentLocale;
            DisplayMetrics metrics = aContext.getBaseContext().getResources().getDisplayMetrics();
            aContext.getBaseContext().getResources().updateConfiguration(config, metrics);

        } else if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.AppCompatActivity aContext = (androidx.appcompat.app.AppCompatActivity)context;

            Locale currentLocale = LocaleProvider.getInstance().getLocale();

            Configuration config = new Configuration();
            Locale.setDefault(currentLocale);
            config.locale = currentLocale;
            DisplayMetrics metrics = aContext.getBaseContext().getResources().getDisplayMetrics();
            aContext.getBaseContext().getResources().updateConfiguration(config, metrics);
        }
    }

    /**
     * setOnTouchListener keeps one listener, so each bind replaces the previous touch handler.
     * Negative positions are ignored.
     */
    private void attachTouchListener(@Nullable View view, int position) {
        if (view != null && position >= 0) {
            view.setOnTouchListener((v, event) ->
                    scrollOnTouch(position, v, event));
        }
    }

    /**
     * List, date and special rows open their picker through the item click listener; the special
     * rows pass their id (-100 or -200) instead of a position.
     */
    private void bindItemClick(@Nullable View view, int position) {
        if (view != null) {
            view.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            });
        }
    }

    /**
     * Does nothing when no listener is set; otherwise passes the requirement and its adapter
     * position.
     */
    private void forwardRequirementAction(Requirement requirement, int position) {
        if(listener!=null) {
            listener.onRequirementAction(requirement, position);
        }
    }

    /**
     * Does nothing until a CompositeDisposable is given, and each call adds another subscriber to
     * the relay. Debounce delivers only the last requirement in a quiet gap: edits at 0, 100 and
     * 200 ms produce a single delivery, of the third, at about 450 ms. Errors go to ErrorLogger.
     */
    private void subscribeToClicks() {
        if (subscription != null) {
            Disposable disposable = requirementRelay
                    .debounce(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::selectRequirement, ErrorLogger.getInstance()::logError);
            subscription.add(disposable);
        }
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Does nothing while the list is null; position must index the current list.
     */
    public void bindViewHolder(RequirementViewHolder holder, int position) {
        if (requirements != null) {
            // Every bind adds text watchers and touch handlers to the views, and a string row's
            // global layout listener once per holder. Since holders are never recycled, a reused
            // view cannot end up with listeners from an earlier row.
            holder.setIsRecyclable(false);
            // The holder keeps this position for its edit callbacks, which write back with
            // requirements.set(position, ...).
            Requirement requirement = requirements.get(position);
            holder.bindRequirement(requirement, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds every holder this adapter binds.
        bindViewHolder((RequirementViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Real value types get their own row view; NUM_LIST, ENUM, DATE and DATE_TIME share one,
        // and bindRequirement tells them apart. A null type (the special ids, or -1 for a null
        // row) gets a link row.
        View view = null;
        Requirement.ValueType type = valueTypeOf(viewType);
        if (type != null) {
            switch (type) {
                case BOOL:
                    view = new BoolRequirementView(context);
                    break;
                case STR:
                    view = new TextRequirementView(context);
                    break;
                case NUM:
                    view = new NumberRequirementView(context);
                    break;
                case DATE:
                case DATE_TIME:
                case NUM_LIST:
                case ENUM:
                    view = new AccelerationAttrText(context);
                    break;
            }
        } else {
            // Runs before the link view is built, so the string resources it sets come out in the
            // provider's locale.
            applyLocale();

            LinkToOtherViewView linkToOtherView = new LinkToOtherViewView(context);
            view = linkToOtherView;
            linkToOtherView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            // View type -1 gets a link view with no text set here.
            if (viewType == -100) {
                linkToOtherView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkToOtherView.setTextResource(R.string.menu_select_other_phone_desc);
            }
            linkToOtherView.setArrowColor(R.color.accent);

        }
        // Rows are built in code and have no parent yet, so they get full width and wrapped height
        // here.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The holder uses the view type to decide which child ids to look up.
        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Read during binding and in click handlers, so rows already bound keep the buttons and
     * listeners chosen with the old mode.
     */
    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }

    /**
     * Starts delivery of published changes; calling it again adds a second subscriber to the
     * relay.
     */
    public void setSubscription(CompositeDisposable subscription) {
        this.subscription = subscription;
        subscribeToClicks();
    }

    /**
     * Also inserts the special rows into the given list. It does not notify the adapter, so the
     * caller must refresh the RecyclerView.
     */
    public void setRequirements(@Nullable List<Requirement> requirementList) {
        requirements = requirementList;
        addSpecialRequirements();
    }

    /**
     * Read when a change is published and when a row is tapped, so it can be set after binding.
     * With no listener, edits are never pushed into the relay.
     */
    public void setListener(RequirementActionListener listener) {
        this.listener = listener;
    }

    /** Published changes reach onRequirementChanged; row actions ask for an edit. */
    public void setListener(RequirementsAdapterListener adapterListener) {
        // Wraps the second listener type, so only one of the two setListener forms is active at a
        // time.
        setListener(new RequirementActionListener() {
            @Override
            public void onRequirementSelected(@Nullable Requirement requirement) {
                adapterListener.onRequirementChanged(requirement);
            }

            @Override
            public void onRequirementAction(@Nullable Requirement requirement, int position) {
                adapterListener.onRequirementEditRequested(requirement, position);
            }
        });
    }

    /**
     * getItems, setItems, setDisplayMode and setSubscriptions only pass through to
     * getRequirements, setRequirements, setMode and setSubscription.
     */
    public List<Requirement> getItems() {
        return getRequirements();
    }

    public void setItems(@Nullable List<Requirement> requirementList) {
        setRequirements(requirementList);
    }

    public void setDisplayMode(DisplayMode mode) {
        setMode(mode);
    }

    public void setSubscriptions(CompositeDisposable subscription) {
        setSubscription(subscription);
    }

    /**
     * Each click handler reads the field at click time, so it can be replaced after rows are
     * bound.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Special rows are added only while the order is uncreated. */
    public void setWorkMode(RequirementsView.WorkMode workMode) {
        setOrder(workMode == RequirementsView.WorkMode.CREATED_ORDER
                ? MenuSelectRequirementsListView.OrderMode.CREATED_ORDER
                : MenuSelectRequirementsListView.OrderMode.UNCREATED_ORDER);
    }

    /**
     * Affects only the next setRequirements call; rows already inserted stay in the list.
     */
    public void setOrder(MenuSelectRequirementsListView.OrderMode order) {
        this.order = order;
    }

    @Override
    public int getItemCount() {
        // An unset list gives zero rows, so nothing is bound before setRequirements.
        return requirements != null ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A row that isRequirement returns its value type's ordinal, for example NUM gives 1.
        // Other rows return their own id, -100 or -200. A null row, or a null list, gives -1.
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                if (requirement.isRequirement()) {
                    return requirement.getValue().getValueType().ordinal();
                }
                return requirement.getRequirementId();
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Stores the view so scrollOnTouch can reach its LinearLayoutManager; any other layout
        // manager type would fail that cast.
        this.recyclerView = rv;
    }

    /**
     * Interface for bridging between adapter actions and other components
     */
    /** Where the list is shown: editable order parameters, a bundle's status, or history. */
    public enum DisplayMode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /** Which way a number step button moves the value. */
    public enum StepDirection {
        ADD,
        SUB
    }

    /**
     * onRequirementSelected receives debounced edits from the relay. onRequirementAction receives
     * taps on the number row area and the text row's clickable area in PARAMS mode.
     */
    public interface RequirementActionListener {
        void onRequirementSelected(@Nullable Requirement requirement);

        void onRequirementAction(@Nullable Requirement requirement, int position);
    }

    public interface RequirementsAdapterListener {
        void onRequirementEditRequested(Requirement requirement, int position);

        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Gets the adapter position for list, enum and date rows, and the row id (-100 or -200) for
     * the special rows.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds one row's views and binds them. Because holders are never recycled, each holder is
     * bound for a single row, and its listeners capture that row's requirement and position.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        /**
         * Only the views that belong to the holder's view type are looked up. The others stay
         * null, so a bind path must touch only its own type's views.
         */
        private final View rootView;
        private final TextView nameView;
        private TextView subTitleView;
        private ImageView checkImage;
        private View minusButton;
        private EditText numberEdit;
        private View plusButton;
        private View clickableArea;
        private TextView valueView;
        private ImageView arrowImage;
        private EditText textEdit;
        /**
         * Set once by addLayoutListener and reused, so later binds of the same holder don't
         * register a second listener.
         */
        @Nullable
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        /**
         * Don't use any heavy operations here
         * All initialization should be made in onBindViewHolder
         */
        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);
            // Special rows use the link layout's ids, including the subtitle that only they have.
            // Every other row uses the shared root and name ids.
            if (isSpecialRequirementId(viewType)) {
                rootView = itemView.findViewById(R.id.link_root);
                nameView = itemView.findViewById(R.id.link_view);
                subTitleView = itemView.findViewById(R.id.sub_title);
            } else {
                rootView = itemView.findViewById(R.id.root);
                nameView = itemView.findViewById(R.id.attr_name);
                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkImage = itemView.findViewById(R.id.image_view);
                } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    numberEdit = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                    clickableArea = itemView.findViewById(R.id.attr_clickable);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowImage = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.ENUM.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowImage = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.DATE.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowImage = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowImage = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = itemView.findViewById(R.id.attr_text);
                    clickableArea = itemView.findViewById(R.id.attr_clickable);
                }
            }
        }

        /**
         * Set click listener for boolean value: two-states switch
         */
        private void setCheckClickListener(Requirement requirement, int position) {
            // Outside PARAMS no listener is set, so tapping the check image does nothing.
            if (mode == DisplayMode.PARAMS) {
                checkImage.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        private void updateCheckImage(Requirement requirement) {
            // The check drawable itself depends on the mode, through getCheckDrawable.
            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = getCheckDrawable();
                checkImage.setImageDrawable(drawable);
            } else {
                Drawable drawable = getUncheckedDrawable();
                checkImage.setImageDrawable(drawable);
            }
        }

        /**
         * If any argument or the requirement's value is null, no listener is set and the button
         * stays inert.
         */
        private void setStepClickListener(@Nullable View view,
                                          @Nullable EditText editText,
                                          @Nullable StepDirection direction,
                                          @Nullable Requirement requirement,
                                          @Nullable String separator) {
            if (view == null ||
                    editText == null ||
                    direction == null ||
                    requirement == null ||
                    requirement.getValue() == null) return;
            view.setOnClickListener(v ->
                    stepNumber(requirement, direction, editText, separator, v));
        }

        /**
         * Colors the value and sets the name's typeface, then formats the stored millis as a date
         * or date-time. Outside PARAMS the arrow is hidden, and STATUS or HISTORY also removes the
         * value's end margin and padding.
         */
        private void bindDateValue(@Nullable Requirement requirement) {
            if (requirement != null) {
                if (requirement.getValue() != null) {
                    int clr = getTextColor(requirement);
                    Typeface tf = createTypeface(clr);
                    valueView.setTextColor(clr);
                    if (tf != null) nameView.setTypeface(tf);

                    Requirement.Value value = requirement.getValue();
                    TimeProvider formatter = TimeProvider.getInstance();
                    if (value != null) {
                        Requirement.ValueType type = value.getValueType();
                        if (type == Requirement.ValueType.DATE) {
                            long dateMillis = value.getNumberValue();
                            // A stored value of zero or less means no date and shows a dash.
                            if (dateMillis > 0) {
                                Date date = new Date();
                                date.setTime(dateMillis);
                                String dateAsText = formatter.format(date, "dd.MM.yyyy");
                                valueView.setText(dateAsText);
                            } else valueView.setText("—");
                        } else if (type == Requirement.ValueType.DATE_TIME) {
                            long dateMillis = value.getNumberValue();
                            if (dateMillis > 0) {
                                Date date = new Date();
                                date.setTime(dateMillis);
                                // The value itself decides whether seconds are shown, for example
                                // "05.03.2024 14:07:09" instead of "05.03.2024 14:07".
                                if (value.isUseSecondsForDateTime()) {
                                    String dateAsText = formatter.format(date, "dd.MM.yyyy HH:mm:ss");
                                    valueView.setText(dateAsText);
                                } else {
                                    String dateAsText = formatter.format(date, "dd.MM.yyyy HH:mm");
                                    valueView.setText(dateAsText);
                                }
                            } else valueView.setText("—");
                        }
                        if (mode == DisplayMode.PARAMS) {
                            arrowImage.setVisibility(View.VISIBLE);
                        } else {
                            arrowImage.setVisibility(View.GONE);
                        }
                    }

                    if (isStatusOrHistory()) {
                        resetRightMargin(valueView);
                        removePaddingRight(valueView);
                    }

                }
            }
        }

        /**
         * NUM_LIST shows the decimal value and ENUM shows the translated or raw string. Arrow and
         * spacing follow the same mode rules as bindDateValue.
         */
        private void bindNumericListValue(@Nullable Requirement requirement) {
            if (requirement != null) {
                if (requirement.getValue() != null) {

                    int clr = getTextColor(requirement);
                    Typeface tf = createTypeface(clr);
                    valueView.setTextColor(clr);
                    if (tf != null) nameView.setTypeface(tf);

                    Requirement.Value value = requirement.getValue();
                    if (value != null) {
                        Requirement.ValueType type = value.getValueType();
                        if (type == Requirement.ValueType.NUM_LIST) {
                            double numLitsValue = value.getDecimalValue();
                            int integer = (int) numLitsValue;
                            // если это целочисленное
                            if (numLitsValue - integer == 0) {
                                String formatted = integerFormat.format(integer);
                                valueView.setText(formatted);
                            } else {
                                // если дробное, то будем ограничивать кол-во знаков после запятой
                                String str = String.valueOf(numLitsValue);
                                if (!TextUtils.isEmpty(str)) {
                                    int fractionDigits = NumberUtils.getFractionDigits((float) numLitsValue);
                                    DecimalFormatter formatter = new DecimalFormatter(decimalFormat, fractionDigits);
                                    String formatted = formatter.format(str, numLitsValue);
                                    valueView.setText(formatted);
                                }
                            }
                        } else if (type == Requirement.ValueType.ENUM) {
                            String val = value.getStringValue();
                            String translated = value.getTranslatedCurrentValue();
                            // The translated value wins when present; if both are null or empty, a
                            // dash is shown.
                            val = translated != null ? translated : val;
                            if (TextUtils.isEmpty(val)) {
                                val = "—";
                            }
                            valueView.setText(val);
                        }
                        if (mode == DisplayMode.PARAMS) {
                            arrowImage.setVisibility(View.VISIBLE);
                        } else {
                            arrowImage.setVisibility(View.GONE);
                        }
                    }
                    if (isStatusOrHistory()) {
                        resetRightMargin(valueView);
                        removePaddingRight(valueView);
                    }
                }
            }
        }

        /**
         * Runs once, after the next layout, because the line count is known only then. Past
         * maxLines, the text is cut and given an ellipsis; otherwise the view is fixed to its
         * current line count.
         */
        private void limitLines(TextView textView, int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing itself first stops the setText and setLines below, which
                            // cause another layout, from running this again.
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (textView.getLineCount() > maxLines) {
                                int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                                String text = textView.getText().subSequence(0, lineEndIndex - maxLines + 0).toString().trim() + "…";
                                textView.setText(text);
                                textView.setLines(maxLines);
                            } else {
                                textView.setLines(textView.getLineCount());
                            }
                        }
                    });
        }

        /**
         * Binds the number field and its two step buttons. It returns early if those views were
         * not found, and it calls requirement.getValue() without a null check on the requirement.
         */
        private void bindNumberValue(@Nullable Requirement requirement, @Nullable View view, int position) {
            if (minusButton == null || numberEdit == null || plusButton == null) return;
            int clr = getTextColor(requirement);
            Typeface tf = createTypeface(clr);
            numberEdit.setTextColor(clr);
            if (tf != null) nameView.setTypeface(tf);

            if (requirement.getValue() != null) {
                String separator = NumberUtils.getDecimalSeparator();
                String allowedChars = NumberUtils.getAllowedChars();
                // Step buttons work only in PARAMS; in other modes they are hidden.
                if (mode == DisplayMode.PARAMS) {
                    setStepClickListener(minusButton, numberEdit, StepDirection.SUB, requirement, separator);
                } else {
                    minusButton.setVisibility(View.GONE);
                }
                if (mode == DisplayMode.PARAMS) {
                    setStepClickListener(plusButton, numberEdit, StepDirection.ADD, requirement, separator);
                } else {
                    plusButton.setVisibility(View.GONE);
                }
                // Filters are set before the text, and the text before the watcher, so setting the
                // initial value does not call afterTextChanged and publish it as an edit.
                setNumberClickListeners(numberEdit);
                setMaxWidthForEdit(numberEdit);
                setNumberFilters(requirement, numberEdit, separator, allowedChars);
                updateNumberText(requirement, numberEdit);
                addNumberWatcher(requirement, position, numberEdit);
                // The row's clickable area forwards to onRequirementAction only in PARAMS.
                if (mode == DisplayMode.PARAMS && view != null) {
                    view.setOnClickListener(v -> onRowClick(requirement, position, v));
                }
                if (isStatusOrHistory()) {
                    alignTextRight(numberEdit);
                    resetRightMargin(numberEdit);
                    removePaddingRight(numberEdit);
                }
            }
            // Attached even when the value is null, so touching the field still scrolls its row to
            // the top.
            attachTouchListener(numberEdit, position);
        }

        /**
         * Does nothing without a requirement, a value or a text field. The name's color and
         * typeface reflect whether the text is empty.
         */
        private void bindStringValue(@Nullable Requirement requirement, TextView nameView, EditText textEdit, View clickableArea, int position) {
            if (requirement != null && requirement.getValue() != null && textEdit != null) {
                int clr = getTextColor(requirement);
                Typeface tf = createTypeface(clr);
                nameView.setTextColor(clr);
                if (tf != null) nameView.setTypeface(tf);
                String val = requirement.getValue().getStringValue();
                // An empty stored value leaves the field's current text in place.
                if (!TextUtils.isEmpty(val)) {
                    textEdit.setText(val);
                }
                // Added after the initial setText, so binding does not publish the value back.
                addTextWatcher(requirement, textEdit, position);
                if (mode == DisplayMode.PARAMS && clickableArea != null) {
                    clickableArea.setOnClickListener(v -> onValueClick(requirement, position, v));
                }
                // setFilters replaces any filters set before, leaving only the value's maximum
                // length.
                textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});
                if (isStatusOrHistory()) {
                    resetRightMargin(textEdit);
                    removePaddingRight(textEdit);
                }
                // Done and Next close the keyboard instead of moving focus; see onEditorAction.
                textEdit.setOnEditorActionListener((v, actionId, event) ->
                        onEditorAction(textEdit, v, actionId, event));
                attachTouchListener(textEdit, position);
            }
        }

        /**
         * Both checks dereference the requirement, so they are called only for a non-null special
         * row.
         */
        private boolean isCommentRequirement(@Nullable Requirement requirement) {
            return requirement.getRequirementId() == -100;
        }

        private boolean isHintRequirement(@Nullable Requirement requirement) {
            return requirement.getRequirementId() == -200;
        }

        /**
         * Treats the keyboard as open when the visible window frame ends more than 100 dp above
         * the root's bottom. At density 2.75 that threshold is 275 px.
         */
        private boolean isKeyboardShown(@NonNull View rootView) {
            final int softKeyboardHeight = 100;
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            int heightDiff = rootView.getBottom() - r.bottom;
            return heightDiff > softKeyboardHeight * dm.density;
        }

        /**
         * Flips the stored boolean, writes the requirement back at its position, and redraws the
         * check. It restyles the name only when its color changes, then publishes the change.
         */
        private void toggleBoolean(Requirement requirement, int position, View v) {
            // меняем текущее значение
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            //прокидываем в список
            if (requirements != null) {
                requirements.set(position, requirement);
            }
            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = getCheckDrawable();
                checkImage.setImageDrawable(drawable);
            } else {
                Drawable drawable = getUncheckedDrawable();
                checkImage.setImageDrawable(drawable);
            }
            int clr = getTextColor(requirement);
            Typeface tf = createTypeface(clr);
            if (nameView.getCurrentTextColor() != clr) {
                nameView.setTextColor(clr);
                if (tf != null) nameView.setTypeface(tf);
            }
            publishRequirement(requirement);
        }

        /**
         * Moves the value by the value's increment and clamps it to its min and max. Decimal
         * values are rounded through float and redisplayed by updateNumberText; whole values are
         * redisplayed by updateTextFromValue. Either redisplay also fires the number watcher,
         * which publishes again, and the relay's debounce merges the two.
         */
        private void stepNumber(Requirement requirement, StepDirection direction, EditText editText, String separator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                double val = requirement.getValue().getDecimalValue();
                double max = requirement.getValue().getTypeNumMaxValue();
                double min = requirement.getValue().getTypeNumMinValue();
                double step = requirement.getValue().getTypeNumIncrement();
                float newVal = (float) (direction == StepDirection.ADD ? val + step : val - step);
                // будем проверять, если значение выходит за максимум или минимум - ставим граничное значение
                if (newVal < max && newVal > min) {
                    requirement.getValue().setCurrentValue(newVal);
                    publishRequirement(requirement);
                } else {
                    if (direction == StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(max);
                        publishRequirement(requirement);
                    } else {
                        requirement.getValue().setCurrentValue(min);
                        publishRequirement(requirement);
                    }
                }
                updateNumberText(requirement, editText);
            } else {
                long val = requirement.getValue().getNumberValue();
                long max = (long) requirement.getValue().getTypeNumMaxValue();
                long min = (long) requirement.getValue().getTypeNumMinValue();
                long step = (long) requirement.getValue().getTypeNumIncrement();
                long newVal = direction == StepDirection.ADD ? val + step : val - step;
                // будем проверять, если значение выходит за максимум или минимум - ставим граничное значение
                if (newVal <= max && newVal >= min) {
                    requirement.getValue().setCurrentValue(newVal);
                    publishRequirement(requirement);
                } else {
                    if (direction == StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(max);
                    } else {
                        requirement.getValue().setCurrentValue(min);
                    }
                }
                updateTextFromValue(requirement, editText, separator);
            }
        }

        /**
         * The clicked view is not used; both handlers forward only the requirement and its
         * position.
         */
        private void onRowClick(Requirement requirement, int position, View view) {
            forwardRequirementAction(requirement, position);
        }

        private void onValueClick(Requirement requirement, int position, View v) {
            forwardRequirementAction(requirement, position);
        }

        /**
         * Always returns true, so the editor action counts as handled for every action id, and
         * only Done and Next also clear focus and hide the keyboard.
         */
        private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                clearFocusAndHideKeyboard(editText);
                hideKeyboard(v);
            }
            return true;
        }

        /**
         * Clearing focus and asking for it again runs the focus-change listener, so a tap on an
         * already focused field still selects all of its text.
         */
        private static void selectAllOnClick(EditText editText, View v) {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        private static void selectAllOnFocusChange(EditText editText, View v, boolean hasFocus) {
            if (hasFocus) {
                if (editText.getText() != null) {
                    editText.selectAll();
                }
            }
        }

        /**
         * Called from the global layout listener, so a layout pass with the keyboard closed drops
         * the field's focus.
         */
        private void hideKeyboardIfNeeded(EditText editText) {
            View rootView = editText.getRootView();
            if (!isKeyboardShown(rootView)) {
                clearFocusAndHideKeyboard(editText);
            }
        }

        /**
         * Clears focus from the activity's decor view when the context is an AppCompatActivity.
         * Then it turns the field's focusability off and back on, which makes it give up focus and
         * still accept later taps.
         */
        private void clearFocusAndHideKeyboard(EditText editText) {
            if (editText != null) {
                if (context instanceof androidx.appcompat.app.AppCompatActivity) {
                    Window window = ((androidx.appcompat.app.AppCompatActivity) context).getWindow();
                    if (window != null) {
                        View v = window.getDecorView();
                        if (v != null) v.clearFocus();
                    }
                }
                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        /**
         * Whole values are shown plain or grouped, depending on the theme. For decimals with a
         * non-dot separator, the float text has its dot replaced and is padded with zeros to the
         * value's fraction length: with separator "," and fraction length 2, 1.5 becomes "1,5" and
         * then "1,50".
         */
        private void updateTextFromValue(@Nullable Requirement requirement, EditText editText, String separator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    float flt = (float) value.getDecimalValue();
                    String str = String.valueOf(flt);
                    // When the separator is ".", or is already in the text, the float text is
                    // shown unchanged.
                    if (!TextUtils.isEmpty(str) && !str.contains(separator) && !separator.equalsIgnoreCase(".")) {
                        str = str.replaceAll("[.]", separator);
                        int indexOfSeparator = str.indexOf(separator);
                        int realFrac = str.substring(indexOfSeparator + 1).length();
                        if (realFrac < value.getTypeNumFracLen()) {
                            String zers = StringUtils.repeat("0", value.getTypeNumFracLen() - realFrac);
                            str = str + zers;
                        }
                        editText.setText(NumberUtils.toDisplayText(str));
                    } else {
                        editText.setText(NumberUtils.toDisplayText(str));
                    }
                } else {
                    long val = value.getNumberValue();
                    if (ThemeUtils.isPlainNumberInput()) {
                        editText.setText(NumberUtils.toDisplayText(String.valueOf(val)));
                    } else {
                        editText.setText(NumberUtils.toGroupedText(NumberUtils.toDisplayText(String.valueOf(val))));
                    }
                }
            }
        }

        /**
         * Decimal values with a fraction use DecimalFormatter with that fraction's digit count;
         * whole decimals such as 7.0 become "7" through integerFormat. For whole-number values, a
         * non-zero decimal value is shown as its long part. Otherwise the number value is shown
         * plain or grouped.
         */
        private void updateNumberText(Requirement requirement, EditText editText) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float decimal = (float) value.getDecimalValue();
                        // эмулируем именно float
                        String floatStr = String.valueOf(decimal);
                        int fractionalLength = NumberUtils.getFractionDigits(decimal);
                        if (fractionalLength > 0) {
                            // количество знаков после разделителя задаёт форматтер
                            decimalFormat.setMinimumFractionDigits(0);

                            DecimalFormatter formatter = new DecimalFormatter(decimalFormat, fractionalLength);
                            editText.setText(NumberUtils.toDisplayText(formatter.format(floatStr, decimal)));
                        } else {
                            editText.setText(NumberUtils.toDisplayText(integerFormat.format((int) decimal)));
                        }
                    } else {
                        long val = requirement.getValue().getNumberValue();
                        editText.setText(NumberUtils.toDisplayText(NumberUtils.toDisplayText(String.valueOf(val))));
                    }
                } else {
                    // A non-zero decimal value overrides the number value for display; 12.0 shows
                    // as "12".
                    double val = value.getDecimalValue();
                    if (val != 0) {
                        editText.setText(NumberUtils.toDisplayText(String.valueOf((long) val)));
                    } else {
                        long val2 = value.getNumberValue();
                        if (ThemeUtils.isPlainNumberInput()) {
                            editText.setText(NumberUtils.toDisplayText(String.valueOf(val2)));
                        } else {
                            editText.setText(NumberUtils.toGroupedText(NumberUtils.toDisplayText(String.valueOf(val2))));
                        }
                    }
                }
            }
        }

        /**
         * Caps the field at half the screen width minus two control sizes and four small margins.
         * With a 1080 px screen, 120 px controls and 16 px margins, that is 540 − 240 − 64 = 236
         * px.
         */
        private void setMaxWidthForEdit(EditText editText) {
            int viewDimens = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            editText.setMaxWidth(ScreenUtils.getScreenWidth() / 2 - 2 * viewDimens - 4 * (int) context.getResources().getDimension(R.dimen.small_margin));
        }

        /**
         * Each finished edit is normalized and parsed into the value as a double or a long. The
         * requirement is then written back at its position, the name and field are restyled, and
         * the change is published. Nothing happens while the list is null.
         */
        private void addNumberWatcher(Requirement requirement, int position, EditText editText) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        // With a comma-separated theme, normalizeSeparator runs after
                        // normalizeInput has already turned commas into dots.
                        String text = ThemeUtils.isCommaSeparated() ? NumberUtils.normalizeSeparator(normalizeInput(s)) : normalizeInput(s);
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.toDouble(text));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.toLong(text));
                        }
                        // Writing back by position keeps the shared list in step, which is why
                        // each holder stays tied to one row.
                        requirements.set(position, requirement);
                        int clr = getTextColor(requirement);
                        Typeface tf = createTypeface(clr);
                        if (nameView.getCurrentTextColor() != clr) {
                            nameView.setTextColor(clr);
                        }
                        if (tf != null) nameView.setTypeface(tf);
                        if (editText.getCurrentTextColor() != clr) {
                            editText.setTextColor((clr));
                        }
                        publishRequirement(requirement);
                    }
                }
            });
        }

        /**
         * Focusing or clicking the field selects all of its text, so typing replaces the whole
         * value.
         */
        private void setNumberClickListeners(EditText editText) {
            editText.setOnClickListener(v -> selectAllOnClick(editText, v));
            editText.setOnFocusChangeListener((v, hasFocus) ->
                    selectAllOnFocusChange(editText, v, hasFocus));
        }

        /**
         * Decimal values get DecimalInputFilter. Whole values get DecimalInputFilter2 limited to
         * the allowed characters, with "-" added when negatives are allowed. In plain input mode a
         * NumberTextWatcher is also added, with fraction length 0 for whole values. Each bind adds
         * another watcher, and holders are bound for a single row.
         */
        private void setNumberFilters(@Nullable Requirement requirement, @Nullable EditText editText, @Nullable String separator, @Nullable String allowedChars) {
            if (requirement.getValue().isDecimalValue()) {
                editText.setFilters(new InputFilter[]{new DecimalInputFilter()});
                if (ThemeUtils.isPlainNumberInput()) {
                    editText.addTextChangedListener(new NumberTextWatcher(editText,
                            allowedChars,
                            separator,
                            requirement.getValue().getTypeNumFracLen(),
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue()));
                }
            } else {
                String chars = requirement.getValue().negativeValuesAllowed() ? "-" + allowedChars : allowedChars;
                DecimalInputFilter2 filter = new DecimalInputFilter2();
                filter.setAllowedChars(chars);
                editText.setFilters(new InputFilter[]{filter});
                if (ThemeUtils.isPlainNumberInput()) {
                    editText.addTextChangedListener(new NumberTextWatcher(editText,
                            allowedChars,
                            separator,
                            0,
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue()));
                }
            }
        }

        /**
         * Unlike the number watcher, this one works in onTextChanged, so every keystroke stores
         * the trimmed text and publishes it; the relay's debounce keeps only the last.
         */
        private void addTextWatcher(Requirement requirement, EditText textEdit, int position) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String value = s.toString().trim();
                        requirement.getValue().setCurrentValue(value);
                        requirements.set(position, requirement);
                        publishRequirement(requirement);
                    }
                    // Restyling runs even while the list is null, and only when the color actually
                    // changes.
                    int clr = getTextColor(requirement);
                    Typeface tf = createTypeface(clr);
                    if (nameView.getCurrentTextColor() != clr) {
                        nameView.setTextColor(clr);
                        if (tf != null) nameView.setTypeface(tf);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Adds one listener per holder. It is in the window's observer only while the field is
         * attached, so a dropped row leaves nothing behind there.
         */
        private void addLayoutListener(EditText textEdit) {
            if (layoutListener != null) return;
            layoutListener = () -> hideKeyboardIfNeeded(textEdit);
            textEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            textEdit.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // A listener added while detached is already merged in; it is kept once.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
        }

        /**
         * Removes all whitespace, turns commas into dots, and drops one trailing dot. For example,
         * "1 234," becomes "1234." and then "1234", while a lone "." is kept because its length is
         * 1.
         */
        private String normalizeInput(Editable editable) {
            String text = editable.toString().trim();
            text = text.replaceAll("[\\s]", "");
            //заменяю запятые на точки
            text = text.replaceAll("[,]", ".");
            // правлю хвост ввода (типа "15." превращаем в "15")
            if ((text.length() > 1 && text.endsWith(".")) || text.endsWith(",")) {
                text = text.substring(0, text.length() - 1);
            }
            return text;
        }

        /**
         * The phone row's subtitle: the phone to dial, or "" when there is none.
         */
        @NonNull
        private String getSpecialSubtitle() {
            String subTitle = OrderFacade.getInstance().getPhoneToDial();
            if (subTitle != null) return subTitle;
            return "";
        }

        /**
         * PARAMS rows get the enabled checked drawable; other modes get the disabled one.
         */
        private Drawable getCheckDrawable() {
            if (mode == DisplayMode.PARAMS) {
                return getCheckedDrawable();
            } else return getCheckedDisabledDrawable();
        }

        /**
         * The comment row's subtitle; it reads the uncreated order's comment and turns null into
         * "".
         */
        @NonNull
        private String getCommentText() {
            String subTitle = OrderFacade.getInstance().getUncreatedOrder().getComment();
            if (subTitle != null) return subTitle;
            return "";
        }

        /**
         * In PARAMS, an unset value gets the default color: false for BOOL, an empty non-null
         * string for STR, or isValueChanged false for the other types. Set values, and every value
         * outside PARAMS, get the selected color on a dark theme or the primary text color
         * otherwise. Rows without a value get the primary color in PARAMS only when the comment or
         * phone to dial is non-empty. For example, a STR value of "" in PARAMS gets the default
         * color, but in HISTORY it gets the primary one.
         */
        private int getTextColor(@Nullable Requirement requirement) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (mode == DisplayMode.PARAMS && (
                            (valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()) ||
                                    (valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty()) ||
                                    ((valueType == Requirement.ValueType.NUM ||
                                            valueType == Requirement.ValueType.NUM_LIST ||
                                            valueType == Requirement.ValueType.ENUM ||
                                            valueType == Requirement.ValueType.DATE ||
                                            valueType == Requirement.ValueType.DATE_TIME)
                                            && !value.isValueChanged())
                    )
                    ) {
                        return androidx.core.content.ContextCompat.getColor(context, R.color.attrs_default_text_color);
                    } else {
                        return androidx.core.content.ContextCompat.getColor(context,
                                ThemeUtils.isDarkTheme() ?
                                        R.color.attrs_selected_text_color :
                                        R.color.primary_text_color);
                    }
                } else if (mode == DisplayMode.PARAMS) {
                    if (isCommentRequirement(requirement) && !getCommentText().isEmpty()) {
                        return androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color);
                    } else if (isHintRequirement(requirement) && !getSpecialSubtitle().isEmpty()) {
                        return androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color);
                    }
                }
            }
            return androidx.core.content.ContextCompat.getColor(context, R.color.attrs_default_text_color);
        }

        @NonNull
        private String getSpecialTitle() {
            String title = OrderFacade.getInstance().getPassengerName();
            if (title != null) return title;
            return "";
        }

        /**
         * The light font goes with exactly the default color, so every caller restyles the name by
         * passing the color it just chose.
         */
        private Typeface createTypeface(int clr) {
            Typeface tf;
            if (clr == androidx.core.content.ContextCompat.getColor(context, R.color.attrs_default_text_color)) {
                tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
            } else {
                tf = Typeface.create("sans-serif", Typeface.NORMAL);
            }
            return tf;
        }

        /**
         * Hide keyboard for selected view
         *
         * @param view EditText to hide keyboard
         */
        private void hideKeyboard(View view) {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Flags 0 hides the keyboard however it was shown.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * The phone row's subtitle is the phone to dial passed through translateString, followed
         * by a space and the passenger name when both are non-empty. For example, a formatted
         * number "N" and the name "Ann" give "N Ann". The comment row shows the comment text.
         */
        private void bindSpecialRow(@Nullable Requirement requirement) {
            if (requirement != null) {
                if (requirement.getRequirementId() == -200) {
                    String title = getSpecialTitle();
                    String subTitle = getSpecialSubtitle();
                    if (!TextUtils.isEmpty(subTitle)) {
                        subTitle = translateString(subTitle);
                        if (!TextUtils.isEmpty(subTitle) && !TextUtils.isEmpty(title)) {
                            subTitle = subTitle + " " + title;
                        }
                        subTitleView.setText(subTitle);
                    } else {
                        subTitleView.setText(null);
                    }
                } else if (requirement.getRequirementId() == -100) {
                    String subTitle = getCommentText();
                    subTitleView.setText(subTitle);
                }
                // The special rows pass their id, -100 or -200, to the item click listener, not
                // their position.
                bindItemClick(rootView.findViewById(R.id.clickable), requirement.getRequirementId());
            }
        }

        /**
         * A missing value or current value hides the check image but keeps its space, using
         * INVISIBLE rather than GONE.
         */
        private void bindCheckRow(Requirement requirement, int position) {
            if (checkImage != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckImage(requirement);
                    setCheckClickListener(requirement, position);
                } else {
                    checkImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Styles and sets the name, limiting its lines, then binds by value type. Rows without a
         * value go to bindSpecialRow.
         */
        void bindRequirement(Requirement requirement, int position) {
            int clr = getTextColor(requirement);
            Typeface tf = createTypeface(clr);
            // для любого типа
            nameView.setTextColor(clr);
            if (tf != null) nameView.setTypeface(tf);
            // Only the link rows have a subtitle view; for other rows the field is null.
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(clr);
                subTitleView.setTypeface(tf);
            }
            nameView.setText(requirement.getName());
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(nameView, maxLines);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindCheckRow(requirement, position);
                        break;
                    case NUM:
                        bindNumberValue(requirement, clickableArea, position);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        // These rows open their picker through the item click listener, and only
                        // in PARAMS.
                        if (mode == DisplayMode.PARAMS) bindItemClick(rootView, position);
                        bindNumericListValue(requirement);
                        break;
                    case DATE:
                    case DATE_TIME:
                        if (mode == DisplayMode.PARAMS) bindItemClick(rootView, position);
                        bindDateValue(requirement);
                        break;
                    case STR:
                        bindStringValue(requirement, nameView, textEdit, clickableArea, position);
                        // While the field is attached, this global layout listener clears its
                        // focus on every layout pass unless the keyboard appears to be shown.
                        addLayoutListener(textEdit);
                        break;
                }
            } else {
                // Rows whose value is null are treated as special rows, and their subtitle and
                // click depend on their id.
                bindSpecialRow(requirement);
            }
        }
    }
}
