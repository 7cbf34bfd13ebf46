package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import app.crew.VtmListAdapter;
import app.favorite.model.ButtonStyle;
import app.order.OrderFacade;
import location.LocationProvider;

/**
 * Lets the client pick the taxi company (VTM) among those serving the chosen city. A pick is
 * stored with the city and the session is reset (see onConfirmClicked). Back restores the company
 * and city held when the city screen opened.
 */
public class SelectVtmActivity extends BaseActivity {

    /** The city and company before the choice began, restored on Back; set by SelectCityActivity. */
    static CityInfo savedCity;
    static VtmInfo savedVtm;

    private TopBarView topBar;
    private RecyclerView vtmList;
    private Button confirmButton;
    private VtmListAdapter adapter;
    private List<VtmInfo> vtms;
    private VtmInfo selectedVtm;

    private static final String EXTRA_MODE = "select_vtm_mode";
    /** In the startup flow: the pick restarts the loading with the new company. */
    private static final int MODE_START = 0;
    /** From the city screen outside the startup flow: the pick applies at once and the main screen opens. */
    private static final int MODE_MANUAL = 1;
    /** From the drawer's "About the company": the page of the picked company opens. */
    private static final int MODE_COMPANY = 2;

    /** Opens the picker: in the startup flow while the city's company is still to be chosen, else for the company's page. */
    public static void start(Context context) {
        open(context, LocationProvider.getInstance().isVtmSelectionRequired() ? MODE_START : MODE_COMPANY);
    }

    /** From the startup flow: the city is chosen, the company is not. */
    public static void startSelection(Context context) {
        open(context, MODE_START);
    }

    /** From the city screen outside the startup flow, after the city is confirmed. */
    public static void startManualSelection(Context context) {
        open(context, MODE_MANUAL);
    }

    private static void open(Context context, int mode) {
        context.startActivity(new Intent(context, SelectVtmActivity.class).putExtra(EXTRA_MODE, mode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        if (savedVtm == null) {
            savedVtm = LocationProvider.getInstance().getCurrentVtm();
        }

        topBar = findViewById(R.id.select_city_activity_top_bar);
        vtmList = findViewById(R.id.select_city_recycler);
        confirmButton = findViewById(R.id.select_city_button);
        TextView hintView = findViewById(R.id.select_city_activity_manual_selection_title);
        if (hintView != null) {
            hintView.setText(R.string.select_vtm_manual_hint);
        }

        setupTopBar();
        setupList();
        setupConfirmButton();
    }

    private void setupTopBar() {
        if (topBar == null) {
            return;
        }
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.prepareLayout();
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);
        topBar.setTitle(getString(R.string.activity_select_vtm_title));
        topBar.setBackButtonShown(true, false);
        topBar.setClickListener(this::onTopBarBack);
        topBar.updateView();
    }

    private void setupList() {
        adapter = new VtmListAdapter();
        adapter.setOnItemClickListener(this::onVtmClicked);
        vtmList.setLayoutManager(new LinearLayoutManager(this));
        vtmList.setAdapter(adapter);
        vtms = LocationProvider.getInstance().getVtmsInCity(LocationProvider.getInstance().getCurrentCity());
        adapter.setVtms(vtms);
    }

    private void setupConfirmButton() {
        if (confirmButton == null) {
            return;
        }
        confirmButton.setText(R.string.activity_taxi_company_select_button);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        updateConfirmEnabled();
    }

    private void updateConfirmEnabled() {
        if (confirmButton != null) {
            confirmButton.setEnabled(selectedVtm != null);
        }
    }

    private void onVtmClicked(int position) {
        if (vtms == null || position < 0 || position >= vtms.size()) {
            return;
        }
        selectedVtm = vtms.get(position);
        updateConfirmEnabled();
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    /**
     * Stores the chosen company with its city. The order in progress and the session belong to the
     * previous company, so both are dropped: in the startup flow the app restarts from the initial
     * screen, otherwise the company's data loads and the main screen opens. Picked for its page,
     * the company's page opens (a company other than the current one is taken as the new one).
     */
    private void onConfirmClicked(View view) {
        if (selectedVtm == null) {
            return;
        }
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_START);
        if (mode != MODE_COMPANY || !selectedVtm.equals(LocationProvider.getInstance().getVtmInfo())) {
            OrderFacade.getInstance().clearOrder();
            LocationProvider.getInstance().setVtmKey(selectedVtm.getKey());
            LocationProvider.getInstance().setConfirmedCity(LocationProvider.getInstance().getCurrentCity());
            ApplicationProvider.getInstance().logout();
            if (mode == MODE_START) {
                InitialActivity.restart(this);
            } else {
                ApplicationProvider.getInstance().loadVtmData(selectedVtm);
            }
        }
        if (mode == MODE_COMPANY) {
            TaxiCompanyActivity.start(this);
        } else if (mode == MODE_MANUAL) {
            LocationProvider.getInstance().applyCity();
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without a pick puts back the company held before the choice began.
        if (savedVtm != null) {
            LocationProvider.getInstance().setVtmKey(savedVtm.getKey());
        }
        if (savedCity != null) {
            LocationProvider.getInstance().setConfirmedCity(savedCity);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        savedCity = null;
        savedVtm = null;
        super.onDestroy();
    }
}
