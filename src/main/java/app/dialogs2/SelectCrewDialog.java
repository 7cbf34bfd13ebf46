/*
 * Shows a chosen crew in a dialog and turns the user's confirmation into an order. setMode must be
 * called before setCrew, since setCrew sends the crew and its ids to one manager or the other
 * according to the mode held at that moment. onCreateView binds and fills the views from the crew
 * held then, and the create button is wired only if a crew exists. The listener hears onShown on
 * every resume, onFinish after an order is started and onDismissed when the dialog closes.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.view.CarInfoView;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import app.analytics.Analytics;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import dialogs.BaseDialogFragment;

/**
 * Confirms a chosen crew and creates the order through OrderFacade, or through
 * JaldaToOrderManager in SPECIAL_ORDERS mode. The dialog is made non-cancelable in
 * onResume, so it closes only through its own buttons or from code.
 */
public class SelectCrewDialog extends BaseDialogFragment {

    /**
     * Set when the dialog window is shown and cleared in onDismiss.
     */
    private boolean shown = false;

    private CrewInfo crew;
    private SelectCrewListener listener;

    private CarInfoView carInfoView;

    private TextView titleView;

    private DialogMode mode = DialogMode.SIMPLE_ORDERS;

    private ImageView closeButton;
    private FooterButtonView createOrderButton;

    public SelectCrewDialog() {
    }

    private void setupViews() {
        setupTitle();
        setupCloseButton();
        setupCreateButton();
    }

    private void onCreateOrderClicked(View view) {
        if (crew != null) {
            // Removing the click listener first stops a second tap from starting another order
            // while this one is in progress.
            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);
            if (mode == DialogMode.SPECIAL_ORDERS) {
                JaldaToOrderManager.getInstance().setCrewConfirmed(true);
                JaldaToOrderManager.getInstance().createOrder();
            } else {
                OrderFacade.getInstance().setCrewConfirmed(true);
                OrderFacade.getInstance().createOrder();
            }
            // The click does not dismiss the dialog.
            if(listener != null) listener.onFinish();
            Analytics.getInstance().logEvent("on_main_crew_select_confirm", new Bundle());
        } else {
            // Reachable only when setCrew(null) is called after the button was wired with a crew,
            // since without a crew the button gets no click listener.
            if (listener != null) {
                listener.showError(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.crew_info_header);
        closeButton = view.findViewById(R.id.close_dialog);
        createOrderButton = (FooterButtonView) view.findViewById(R.id.create_order);
    }

    private void onShowListener(DialogInterface dialogInterface) {
        shown = true;
    }

    /**
     * This clears the selected crew on OrderFacade whatever the mode.
     */
    private void onCloseClicked(View view) {
        OrderFacade.getInstance().setSelectedCrew(null);
        dismiss();
        Analytics.getInstance().logEvent("on_main_crew_select_close", new Bundle());
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupCreateButton() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // Without a crew at this point, the button is shown disabled and has no click listener.
        createOrderButton.setEnabled(crew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);
        if (crew != null) {
            createOrderButton.setClickListener(this::onCreateOrderClicked);
        }
    }

    private void setupTitle() {
        // Without a crew, a crew type or a type name, the title keeps the layout's text.
        if (crew != null) {
            Translatable crewType = CrewTypeRepository.getInstance().getCrewTypeById(crew.getCrewGroupId());
            if ((crewType != null) && (crewType.getName() != null)) {
                titleView.setText(crewType.getName());
            }
        }
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
        if (mode == DialogMode.SPECIAL_ORDERS) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            // A null crew resets the crew, driver and car ids to zero on the special-order
            // manager.
            orderManager.setCrewId(crew != null ? crew.getCrewId() : 0);
            orderManager.setCrew(crew);
            orderManager.setDriverId(crew != null ? crew.getDriverId() : 0);
            orderManager.setCarId(crew != null ? crew.getCarId() : 0L);
        } else {
            OrderFacade.getInstance().setSelectedCrew(crew);
        }
    }

    public void setMode(DialogMode mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        // Without a Dialog or its window, nothing is inflated and the fragment has no view.
        if (dialog == null) return null;

        Window window = dialog.getWindow();

        if (window == null) return null;

        dialog.setOnShowListener(this::onShowListener);
        // The title feature is requested before any content is set, which the window requires.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

        carInfoView = layout.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        // The car view gets the crew held now; a later setCrew does not update it.
        carInfoView.setSelectedCrew(crew);

        bindViews(layout);
        setupViews();

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        // carInfoView is null if onCreateView returned early, hence the check; release runs before
        // the listener hears onDismissed.
        if (carInfoView != null) {
            carInfoView.release();
        }
        if (listener != null) {
            listener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // 80% of the screen width, e.g. 864 px on a 1080 px wide screen, narrower than the
                // 90% the other dialogs use.
                layoutParams.width = (int) (ScreenUtils.getScreenWidth() * .8);
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
                getDialog().setCancelable(false);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        // Runs on every resume, not just the first show, so onShown can fire several times for one
        // dialog.
        if (listener != null) {
            listener.onShown();
        }
    }

    public enum DialogMode {
        SIMPLE_ORDERS, SPECIAL_ORDERS
    }

    public interface SelectCrewListener {
        void onShown();

        void onDismissed();

        void onFinish();

        void showError(int errorMessageId);
    }
}
