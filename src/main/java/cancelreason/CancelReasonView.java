/*
 * Shows a list of order cancel reasons plus a free-text field, and reports the current choice to a
 * listener. On onShown it asks the listener to fetch reasons; the success callback rereads them
 * from AnalyticsStore, rebuilds the adapter and reports scroll state. Picking an item and touching
 * the text field both go through setSelectedOrderCancelReason and end in submitSelectedReason.
 * Typing also submits through the text watcher. The reasons list, whose items carry their own
 * selected flags, and textWatcherActive are the state these paths share; detaching hides the
 * keyboard and resets both.
 */
package cancelreason;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.ReasonsAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import logging.ErrorLogger;

import store.AnalyticsStore;

import java.util.List;

public class CancelReasonView extends OverScrollBaseView {

    /**
     * Null until setListener is called. Every call through it is guarded, so any event raised
     * before then is dropped.
     */
    private CancelReasonListener listener;

    /**
     * Callbacks into the owner: the chosen reason, possibly null; a fetch request with success and
     * error callbacks; and the scroll state.
     */
    public interface CancelReasonListener {
        void onReasonSelected(OrderCancelReason reason);

        void fetchReasons(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorHandler);

        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
    }

    /** The special transport screen's listener: crew status sync, the chosen reason, resizing. */
    public interface Listener {
        void onCrewStatusChanged(OrderStatusView.Callback callback, OrderStatusView.Mode mode);

        void onCancelReasonSelected(OrderCancelReason reason);

        void resize(boolean animate, boolean refresh);
    }

    private TextView titleView;
    private RecyclerView reasonsRecycler;
    private ReasonsAdapter adapter;
    private EditText customReasonInput;

    /**
     * Null until the first load. The selection lives on the items through setSelected, so these
     * flags are the only record of which reason is chosen.
     */
    private List<OrderCancelReason> reasons;

    /**
     * Starts HIDDEN; this class only stores and returns it.
     */
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;

    // Off while the input is cleared programmatically, so the text watcher does not resubmit.
    private boolean textWatcherActive = true;

    public CancelReasonView(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflates with attachToRoot true, so this view becomes the layout's parent. bindViews must
     * run first because the other setup steps use the views it finds.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bundle_cancel_reason_list, this, true);

        bindViews();
        setupCustomReasonInput();
        setupScrollListener();
        setupTitle();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        reasonsRecycler = findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = findViewById(R.id.custom_cancel_reason);
    }

    private void setupTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(View.VISIBLE);
    }

    private void setupCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        customReasonInput.setOnTouchListener(this::onCustomReasonTouch);

        customReasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the text, whether typed or not, resubmits the choice unless the
                // flag has been turned off.
                if (textWatcherActive) {
                    submitSelectedReason();
                }
            }
        });
    }

    private void setupScrollListener() {
        reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateScrollButtons();
            }
        });
    }

    /**
     * A new adapter is built on each load, replacing the earlier one along with its click
     * listener.
     */
    private void setupAdapter() {
        adapter = new ReasonsAdapter(getContext());
        adapter.setOnItemClickListener(position -> {
            setSelectedOrderCancelReason(position);
        });
        adapter.setItems(reasons);
    }

    private void setupRecyclerView() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Guards against running before setupAdapter; when called from loadReasons, the adapter is
        // always set.
        if (adapter != null) {
            reasonsRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadReasons() {
        reasons = AnalyticsStore.getInstance().getCancelReasons();
        setupAdapter();
        setupRecyclerView();

        // Handler() with no arguments posts to the current thread's looper. The 500 ms delay lets
        // the scroll check run after the recycler has had time to lay out the new items.
        new Handler().postDelayed(this::updateScrollButtons, 500);
    }

    private void requestReasons() {
        if (listener != null) {
            // loadReasons takes no data and rereads AnalyticsStore, so the listener must fill the
            // store before it calls back. Errors are only logged.
            listener.fetchReasons(this::loadReasons, this::logError);
        }
    }

    private void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Marks only the item at this position as selected. Example: with three reasons and position
     * 1, items 0 and 2 are cleared, item 1 is set, and item 1 is then submitted. Position -1
     * clears every item.
     */
    private void setSelectedOrderCancelReason(int position) {
        if (reasons == null) {
            return;
        }

        for (int i = 0, size = reasons.size(); i < size; i++) {
            reasons.get(i).setSelected(i == position);
        }

        // Picking a list item greys out the custom text.
        if (position != -1) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }

        adapter.setItems(reasons);
        adapter.notifyDataSetChanged();
        hideKeyboard(customReasonInput);
        // The watcher is switched off so that emptying the field does not submit on its own. The
        // explicit submit below then sends a single result.
        textWatcherActive = false;
        customReasonInput.setText(null);
        textWatcherActive = true;
        submitSelectedReason();
    }

    /**
     * A selected list item takes priority over typed text. Otherwise trimmed non-blank text
     * becomes a new custom reason, and blank text reports null. Example: with no item selected and
     * the text "  late ", the listener gets a custom reason "late".
     */
    private void submitSelectedReason() {
        final OrderCancelReason selectedReason = getSelectedReason();

        if (selectedReason != null && selectedReason.isSelected()) {
            if (listener != null) {
                listener.onReasonSelected(selectedReason);
            }
            return;
        }

        final String enteredReason = customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(enteredReason)) {
            final OrderCancelReason customReason = new OrderCancelReason();
            customReason.setCustomReason(enteredReason);
            if (listener != null) {
                listener.onReasonSelected(customReason);
            }
        } else {
            if (listener != null) {
                listener.onReasonSelected(null);
            }
        }
    }

    /**
     * Returns the first selected item, or null when nothing is selected or the reasons are not
     * loaded yet.
     */
    private OrderCancelReason getSelectedReason() {
        if (reasons == null) {
            return null;
        }
        for (OrderCancelReason reason : reasons) {
            if (reason.isSelected()) {
                return reason;
            }
        }
        return null;
    }

    // When the list fits entirely, it is reported as scrollable down.
    private void updateScrollButtons() {
        final boolean canScrollDown = reasonsRecycler.canScrollVertically(1);
        final boolean canScrollUp = reasonsRecycler.canScrollVertically(-1);
        if (listener != null) {
            // Example: a short list gives down false and up false, so it reports (true, false). A
            // long list at its top gives (true, false), and at its bottom gives (false, true).
            listener.onScrollChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    private boolean onCustomReasonTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Position -1 matches no index, so every item is deselected. The shared path then
            // empties the field and submits; with nothing selected and blank text, that submit
            // reports null.
            setSelectedOrderCancelReason(-1);
            customReasonInput.setTextColor(getResources().getColor(R.color.custom_cancel_reason_color));
            v.performClick();
        }
        // Returning false leaves the touch unconsumed, so the EditText still handles it and can
        // take focus.
        return false;
    }

    /**
     * Returns early before the first load. Unlike selecting an item, this submits nothing, because
     * the field is emptied with the watcher off.
     */
    public void resetSelection() {
        if (reasons == null || adapter == null) {
            return;
        }

        for (int i = 0, size = reasons.size(); i < size; i++) {
            reasons.get(i).setSelected(false);
        }
        reasons = AnalyticsStore.getInstance().getCancelReasons();
        adapter.setItems(reasons);
        adapter.notifyDataSetChanged();
        textWatcherActive = false;
        customReasonInput.setText(null);
        textWatcherActive = true;
    }

    public void setListener(CancelReasonListener listener) {
        this.listener = listener;
    }

    public void setDisplayState(AccelerationView.DisplayState state) {
        this.displayState = state;
    }

    @Override
    public void onShown() {
        requestReasons();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resetting here means the view starts with no selection and an empty field the next time
        // it is attached.
        hideKeyboard(customReasonInput);
        resetSelection();
        super.onDetachedFromWindow();
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setMargin(int bottomMargin) {
        // The value becomes the root view's bottom padding; the other three paddings are set to
        // zero.
        findViewById(R.id.root_view).setPadding(0, 0, 0, bottomMargin);
    }
}
