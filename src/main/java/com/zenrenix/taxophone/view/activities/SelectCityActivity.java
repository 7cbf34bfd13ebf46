/*
 * Lets the user pick a service city, either during startup or later from the app. onCreate marks
 * the city saved at opening as selected, loads the list, and asks for the device location when
 * permissions allow, so the city containing the device can be preselected. A tapped row goes
 * through selectCity. After 250 ms, confirmSelection clicks the confirm button, and
 * onConfirmClicked then either moves on to VTM selection or calls handleCitySwitch. Outside
 * startup, handleCitySwitch geocodes a point in the city and restarts the app with the resulting
 * address. The static flag and snapshots are shared across openings and are set by the start
 * methods, onCreate and onDestroy.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.push_provider.internal.service.AgreementsLoadService;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.crew.CityAdapter;

import app.order.OrderFacade;

import app.geo.FeatureFlags;

import io.reactivex.rxjava3.core.Single;

import app.melmeza.JaldaToOrderManager;

import app.theme.ThemeHelper;

import location.LocationProvider;

import app.favorite.model.ButtonStyle;

import logging.ErrorLogger;

import gps.GpsSettings;

import geo.LocationCalculator;
import com.zenrenix.taxophone.utils.GeoUtils;

import app.prefs.AppPreferences;

import app.analytics.Analytics;

import screens.ScreenKeys;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SelectCityActivity extends BaseActivity
{
    /**
     * Set by each of the three start methods before launching. It decides whether saveCity writes
     * the provider, which VTM entry point is used, and whether handleCitySwitch restarts the app.
     */
    private static boolean inStartupFlow;

    private final boolean debugFlag = false;
    /**
     * Snapshot of the city and VTM in effect when the screen opened. onCreate fills each one only
     * when it is null. Confirm copies them to SelectVtmActivity, onBackPressed restores them, and
     * onDestroy clears them.
     */
    static CityInfo savedCity;
    static VtmInfo savedVtm;

    /**
     * Holds the geocoding and shortcut subscriptions. onDestroy disposes it and sets it to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Runs the delayed confirmation of a pick; onDestroy drops what is still pending.
     */
    private final Handler confirmHandler = new Handler();

    private Button selectCityButton;
    private RecyclerView cityList;
    private TextView manualHintView;
    private TopBarView topBar;
    private CityAdapter cityAdapter;
    private View workInProgressBackground;
    private ProgressBar workInProgressBar;
    /**
     * List last loaded by refreshCityList. Adapter row positions index into it, so it must be
     * reloaded together with the adapter's items.
     */
    private List<CityInfo> cities;

    /**
     * Chooses the address's city name in this order: the address's own city, then the given city's
     * name, then the provider's current city, and finally an empty string. For example, an address
     * with an empty city plus a city named "A" gets city "A". Every branch serializes the address
     * with Gson and restarts with it.
     */
    private void proceedWithAddress(@NonNull SuggestedAddress address, @Nullable CityInfo city)
    {
        if(address.getCity() != null && !address.getCity().isEmpty())
        {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);

            String tmp = new Gson().toJson(addressBeforeCreating);
            applyAddress(tmp);
        }
        else if(city != null && city.getName() != null && !city.getName().isEmpty())
        {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            addressBeforeCreating.setCity(city.getName());

            String tmp = new Gson().toJson(addressBeforeCreating);
            applyAddress(tmp);
        }
        else
        {
            CityInfo cityInfo = LocationProvider.getInstance().getCurrentCity();

            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            addressBeforeCreating.setCity(cityInfo != null ? cityInfo.getName() : "");

            String tmp = new Gson().toJson(addressBeforeCreating);
            applyAddress(tmp);
        }

    }

    /**
     * Keeps only saved addresses in the selected city, sorts them with AddressComparator, and
     * turns up to five named ones into launcher shortcuts that open the edit screen. The shortcut
     * id is the address id. Existing dynamic shortcuts are always replaced. With null or empty
     * input they are just removed.
     */
    private void fillShortcuts(List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> savedAddresses)
    {
        if (savedAddresses != null && !savedAddresses.isEmpty())
        {
            CityInfo city = LocationProvider.getInstance().getSelectedCity();
            List<HistoryAddress> sortedAddresses = SavedAddressesProvider.getInstance().filterByCity(savedAddresses, city);
            // The filtered result replaces the contents of the caller's list in place.
            savedAddresses.clear();
            savedAddresses.addAll(sortedAddresses);

            Collections.sort(savedAddresses, new HistoryAddress.AddressComparator());

            for (HistoryAddress savedAddress : savedAddresses)
            {
                String name = savedAddress.getName();
                if (name == null || name.isEmpty())
                {
                    continue;
                }

                // at most five dynamic shortcuts
                if (shortcuts.size() >= 5)
                {
                    break;
                }

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "" + savedAddress.getId())
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                    .setIntent(createEditIntent(savedAddress.getId().intValue()))
                    .build();

                shortcuts.add(shortcutInfo);
            }

            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
        else
        {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Returns true when either permission is missing, so the location lookup in onCreate runs only
     * when both are granted.
     */
    private boolean lacksLocationPermission()
    {
        boolean isFineLocationPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return !isFineLocationPermissionGranted || !isCoarseLocationPermissionGranted;
    }

    /**
     * Tests each city from getCities(false) against its polygon and circle. Because the
     * matchingCity check follows the inside test on the same pass, the first city in list order
     * that contains the location is saved, and the walk stops. If no city contains it, nothing is
     * saved.
     */
    private void matchCityByLocation(Location currentLocation)
    {
        CityInfo matchingCity = null;
        List<CityInfo> matchingCities = LocationProvider.getInstance().getCities(false);

        for (CityInfo city : matchingCities)
        {
            boolean isInsideCity = GeoUtils.isInside(
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                city.getPolygon(),
                city.getCityCircle());

            if (isInsideCity)
            {
                if (city.isSelected())
                {
                    saveCity(city);
                    return;
                }

                matchingCity = city;
            }

            if (matchingCity != null)
            {
                saveCity(city);
                return;
            }
        }
    }

    /**
     * A null city is ignored. Only the startup flow writes the city to the provider as selected
     * and current. Both flows reload the list.
     */
    private void saveCity(CityInfo cityInfo)
    {
        if (cityInfo == null)
        {
            return;
        }

        if (inStartupFlow)
        {
            LocationProvider.getInstance().setSelectedCity(cityInfo);
            LocationProvider.getInstance().setCurrentCity(cityInfo);
        }
        refreshCityList();
    }

    private void bindViews()
    {
        selectCityButton = findViewById(R.id.select_city_button);
        cityList = findViewById(R.id.select_city_recycler);
        manualHintView = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
        workInProgressBackground = findViewById(R.id.work_in_progress_background);
        workInProgressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void showManualHint()
    {
        if (manualHintView != null)
        {
            manualHintView.setText(R.string.select_city_manual_hint);
        }
    }

    private void setupTopBar()
    {
        if(topBar == null)
        {
            return;
        }

        String text = getString(R.string.activity_select_city_title);

        topBar.setTitle(text);
        topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
        topBar.updateView();
    }

    /**
     * The START gravity set here is replaced by setupTopBar's centered title. The back button and
     * its listener appear only when the provider allows going back.
     */
    private void initTopBar()
    {
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.prepareLayout();
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);

        setupTopBar();

        boolean canGoBack = LocationProvider.getInstance().isBackAllowed();
        if (canGoBack)
        {
            topBar.setBackButtonShown(true, false);
            topBar.setClickListener(this::onTopBarBack);
        }
        else
        {
            topBar.setBackButtonShown(false, false);
        }

        topBar.updateView();
    }

    private void setupCityList()
    {
        cityAdapter = new CityAdapter(this);
        LocationProvider provider = LocationProvider.getInstance();
        // The provider is captured once here. Each click resolves the row at that position in the
        // cities field.
        cityAdapter.setOnItemClickListener(position -> onCityClicked(provider, position));

        cityList.setLayoutManager(new LinearLayoutManager(this));
        cityList.setAdapter(cityAdapter);
    }

    private void onTopBarBack(View v)
    {
        onBackPressed();
    }

    /**
     * When nothing is selected, the current city is used instead. Any order is cleared, the choice
     * is stored, and the city center is saved as the location. If VTM selection is required, the
     * snapshots go to SelectVtmActivity, the manual or startup entry is chosen by flow, and this
     * screen finishes. Otherwise handleCitySwitch takes over. Both paths then refresh shortcuts
     * and start the agreements service.
     */
    private void onConfirmClicked(View v)
    {
        CityInfo selectedCity = LocationProvider.getInstance().getSelectedCity();
        if (selectedCity == null) selectedCity = LocationProvider.getInstance().getCurrentCity();

        OrderFacade.getInstance().clearOrder();
        LocationProvider.getInstance().setSelectedCity(selectedCity);
        AppPreferences.getInstance().setCityChosen(true);

        moveMapToCity(selectedCity);

        if (LocationProvider.getInstance().isVtmSelectionRequired())
        {
            if (!inStartupFlow)
            {
                LocationProvider.getInstance().setConfirmedCity(selectedCity);

                SelectVtmActivity.savedCity = SelectCityActivity.savedCity;
                SelectVtmActivity.savedVtm = SelectCityActivity.savedVtm;

                SelectVtmActivity.startManualSelection(this);
            }
            else
            {
                SelectVtmActivity.savedCity = SelectCityActivity.savedCity;
                SelectVtmActivity.savedVtm = SelectCityActivity.savedVtm;

                SelectVtmActivity.startSelection(this);
            }

            finish();
        }
        else
        {
            handleCitySwitch(selectedCity);
        }

        updateShortcuts();
        AgreementsLoadService.start(this);
    }

    private void onCityClicked(LocationProvider cityProvider, int position)
    {
        CityInfo cityInfo = cities.get(position);
        cityInfo = cityProvider.resolveCity(cityInfo);
        selectCity(cityInfo);
    }

    /**
     * Runs 250 ms after a pick. It locks the adapter so no further pick is taken, then taps
     * confirm so the pick follows the same path as a manual confirm.
     */
    private void confirmSelection()
    {
        cityAdapter.setSelectionLocked(true);
        refreshCityList();

        if (selectCityButton != null)
        {
            selectCityButton.performClick();
        }
    }

    private void refreshCityList()
    {
        cities = LocationProvider.getInstance().getCities(true);
        cityAdapter.setItems(cities);
        cityAdapter.notifyDataSetChanged();
    }

    private void requestLocation()
    {
        // The location result is passed to matchCityByLocation.
        requestDeviceLocation(this::matchCityByLocation, true);
    }

    private void trackScreenView()
    {
        Bundle params = new Bundle();
        Analytics.getInstance().logScreen(this, ScreenKeys.SELECT_CITY, getClass(), params);
    }

    /**
     * If the city has a center and the stored location lies outside it, the stored location is
     * cleared so a point from another city is not reused. Other cities are deselected by name
     * comparison, and the new city's own flag is left as the provider has it. Then the order is
     * cleared, the city is stored and centered, and the button state is updated.
     */
    private void selectCity(CityInfo newSelectedCity)
    {
        Location savedLocation = AppPreferences.getInstance().getLocation();
        if (savedLocation != null && newSelectedCity != null)
        {
            CityInfo.CityCircle circle = newSelectedCity.getCityCircle();
            if (circle != null && circle.centerExists())
            {
                if (GeoUtils.isOutside(savedLocation, newSelectedCity, false))
                {
                    AppPreferences.getInstance().clearLocation();
                }
            }
        }

        List<CityInfo> cities = LocationProvider.getInstance().getCities(true);

        // A pick absent from a non-null list is dropped. With a null list the check is skipped and
        // the pick goes ahead.
        if (cities != null && !cities.contains(newSelectedCity))
        {
            return;
        }

        if (!CollectionUtils.isEmpty(cities) && newSelectedCity != null)
        {
            for (CityInfo cityInfo : cities)
            {
                if (cityInfo != null && cityInfo.getName() != null && !cityInfo.getName().equals(newSelectedCity.getName()))
                {
                    cityInfo.setSelected(false);
                }
            }
        }

        OrderFacade.getInstance().clearOrder();
        LocationProvider.getInstance().setSelectedCity(newSelectedCity);
        AppPreferences.getInstance().setCityChosen(true);

        moveMapToCity(newSelectedCity);
        updateConfirmEnabled();

        // The 250 ms delay lets the list redraw the new selection before confirmSelection locks it
        // and clicks. A pick within the delay replaces the confirmation still pending.
        confirmHandler.removeCallbacksAndMessages(null);
        confirmHandler.postDelayed(this::confirmSelection, 250);
    }

    /**
     * In the startup flow, confirms and applies the city, logs out, stores its center, and
     * restarts from InitialActivity. Otherwise, for a non-null city, the point to geocode is the
     * city circle's center, or else the last map position when it has coordinates. Without either,
     * an error is shown. The city is marked confirmed after all three cases. A null city does
     * nothing outside startup.
     */
    private void handleCitySwitch(CityInfo newSelectedCity)
    {
        if (!inStartupFlow)
        {
            MapGeoPosition geoPosition = GpsSettings.getInstance().getMapPosition();

            if (newSelectedCity != null)
            {
                CityInfo.CityCircle cityCircle = newSelectedCity.getCityCircle();

                if (cityCircle != null && cityCircle.centerExists())
                {
                    GeoPosition position = new GeoPosition();
                    position.setLatitude(cityCircle.getLatitude());
                    position.setLongitude(cityCircle.getLongitude());

                    // In this branch the city is confirmed before applyCity. In the map-position
                    // branch, applyCity runs before the confirm that follows the branches.
                    LocationProvider.getInstance().setConfirmedCity(newSelectedCity);
                    LocationProvider.getInstance().applyCity();
                    ApplicationProvider.getInstance().logout();

                    resolveCityPosition(position, newSelectedCity);
                }
                else if (geoPosition != null && geoPosition.withCoordinates())
                {
                    GeoPosition position = new GeoPosition();
                    position.setLatitude(geoPosition.getLatitude());
                    position.setLongitude(geoPosition.getLongitude());

                    LocationProvider.getInstance().applyCity();
                    ApplicationProvider.getInstance().logout();

                    resolveCityPosition(position, newSelectedCity);
                }
                else
                {
                    showErrorById(R.string.dialog_about_unable_to_cancel_order_title);
                }

                LocationProvider.getInstance().setConfirmedCity(newSelectedCity);
            }
        }
        else
        {
            LocationProvider.getInstance().setConfirmedCity(newSelectedCity);
            LocationProvider.getInstance().applyCity();
            ApplicationProvider.getInstance().logout();
            moveMapToCity(newSelectedCity);

            InitialActivity.restart(this);
            finish();
        }
    }

    /**
     * Does nothing for a null position or one without coordinates, and no progress is shown in
     * that case. Otherwise it geocodes on the io scheduler and handles the result on the main
     * thread. Both success and error end in proceedWithAddress and a restart.
     */
    private void resolveCityPosition(@Nullable GeoPosition position, @Nullable CityInfo selectedCity)
    {
        if (position != null)
        {
            if (position.withCoordinates())
            {
                showProgress();

                Single<List<SuggestedAddress>> addressSingle = FeatureFlags.getInstance().findAddresses(position).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

                Disposable disposable = addressSingle
                    .subscribe(addressList -> onGeocodeResult(position, selectedCity, addressList),
                        error -> onGeocodeError(position, selectedCity, error));

                disposables.add(disposable);
            }
        }
    }

    /**
     * Uses the first suggestion. With none, a coordinates-only address is built from the point. A
     * suggestion at exactly (0, 0) takes the point's coordinates, so (0, 0) for point (55.7, 37.6)
     * becomes (55.7, 37.6). A suggestion at (0, 37.6) keeps its own values.
     */
    private void onGeocodeResult(@NonNull GeoPosition geoPosition, @Nullable CityInfo city, @Nullable List<SuggestedAddress> addresses)
    {
        hideProgress();

        SuggestedAddress address = addresses != null && !addresses.isEmpty() ?
            addresses.get(0) :
            null;

        if (address == null)
        {
            address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }
        else if (address.getLatitude() == 0 && address.getLongitude() == 0)
        {
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }

        proceedWithAddress(address, city);
    }

    /**
     * A failed lookup still ends in a restart, using a coordinates-only address. The error is
     * logged after the restart is requested.
     */
    private void onGeocodeError(@NonNull GeoPosition geoPosition, @Nullable CityInfo city, @NonNull Throwable ignored)
    {
        SuggestedAddress address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        address.setLatitude(geoPosition.getLatitude());
        address.setLongitude(geoPosition.getLongitude());

        proceedWithAddress(address, city);

        hideProgress();
        ErrorLogger.getInstance().log(ignored);
    }

    /**
     * The address comes as the JSON proceedWithAddress wrote. The app restarts with it: the launcher
     * loads the new city's operator and starts the order from this address.
     */
    private void applyAddress(String addressJson)
    {
        restartApp(addressJson);
    }

    private void showProgress()
    {
        // Assumes bindViews found both progress views, since there is no null check here.
        workInProgressBackground.setVisibility(View.VISIBLE);
        workInProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        workInProgressBackground.setVisibility(View.GONE);
        workInProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs only when ordering is enabled and JaldaToOrderManager is inactive. History loads on the
     * io scheduler and shortcuts are filled on the main thread. A load error is logged, and the
     * existing shortcuts stay.
     */
    private void updateShortcuts()
    {
        boolean isOrderabilityEnabled = OrderFacade.getInstance().isOrderingEnabled();
        if (isOrderabilityEnabled && !JaldaToOrderManager.getInstance().isActive())
        {
            final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            final List<ShortcutInfo> shortcuts = new ArrayList<>();

            Single<List<HistoryAddress>> sortedAddressesSingle = SavedAddressesProvider.getInstance().loadHistoryAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

            final Disposable disposable = sortedAddressesSingle
                .subscribe(addresses -> fillShortcuts(shortcuts, shortcutManager, addresses),
                    ErrorLogger.getInstance()::log);

            disposables.add(disposable);
        }
    }

    private void setupConfirmButton()
    {
        if (selectCityButton != null)
        {
            selectCityButton.setText(R.string.activity_taxi_company_select_button);
            updateConfirmEnabled();

            selectCityButton.setOnClickListener(this::onConfirmClicked);
        }
    }

    /**
     * Enabled when either a current or a selected city exists. Clickable and focusable follow the
     * same value. It dereferences selectCityButton, which selectCity reaches without the null
     * check done by setupConfirmButton.
     */
    private void updateConfirmEnabled()
    {
        boolean enabled = LocationProvider.getInstance().getCurrentCity() != null
            || LocationProvider.getInstance().getSelectedCity() != null;

        selectCityButton.setEnabled(enabled);
        selectCityButton.setClickable(enabled);
        selectCityButton.setFocusable(enabled);
    }

    /**
     * Moves no map view. It stores the city circle's center as the saved location in
     * AppPreferences. A city without a center leaves the stored location unchanged.
     */
    private void moveMapToCity(CityInfo current)
    {
        if (current != null)
        {
            CityInfo.CityCircle circle = current.getCityCircle();
            Location location = new Location("");

            if (circle != null && circle.centerExists())
            {
                location.setLatitude(circle.getLatitude());
                location.setLongitude(circle.getLongitude());
                AppPreferences.getInstance().setLocation(location);
            }
        }
    }

    /**
     * Clears the stored location and the selected city. If a city was snapshotted at opening, it
     * is marked selected again by name, and the current and confirmed city and VTM are restored
     * from the snapshots before leaving.
     */
    @Override
    public void onBackPressed()
    {
        AppPreferences.getInstance().clearLocation();
        LocationProvider.getInstance().setSelectedCity(null);
        if(SelectCityActivity.savedCity != null)
        {

            List<CityInfo> cities = LocationProvider.getInstance().getCities(true);

            if (!CollectionUtils.isEmpty(cities) && SelectCityActivity.savedCity != null)
            {
                for (CityInfo cityInfo : cities)
                {
                    if (cityInfo != null && cityInfo.getName() != null)
                    {
                        cityInfo.setSelected(cityInfo.getName().equals(SelectCityActivity.savedCity.getName()));
                    }
                }
            }

            LocationProvider.getInstance().setCurrentCity(SelectCityActivity.savedCity);

            LocationProvider.getInstance().setConfirmedCity(SelectCityActivity.savedCity);
            LocationProvider.getInstance().setCurrentVtm(SelectCityActivity.savedVtm);

            LocationProvider.getInstance().setConfirmedVtm(SelectCityActivity.savedVtm);

        }
        super.onBackPressed();
    }

    /**
     * Shows select city activity in the startup flow
     */
    public static void startSelection(Context context)
    {
        inStartupFlow = true;

        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as startSelection, but also switches manual selection off.
     */
    public static void startSelectionReset(Context context)
    {
        inStartupFlow = true;
        LocationProvider.getInstance().setManualSelection(false);

        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shows select city activity outside the startup flow
     */
    public static void startManualSelection(Context context)
    {
        inStartupFlow = false;
        AppPreferences.getInstance().reset();
        LocationProvider.getInstance().setManualSelection(true);

        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * The night-mode change is applied according to the DarkMode setting. SYSTEM follows both
     * night and day. DARK reacts only to night, and WHITE only to day. Night sets the splash flag
     * to true and day sets it to false. The theme refresh and recreate run even when no case
     * matched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_YES ->
                {
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                case Configuration.UI_MODE_NIGHT_NO ->
                {
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        }
        else if(ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_YES ->
                {
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            }
        }
        else if(ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO ->
                {
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        }

        ThemeHelper.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * The snapshots are taken only when empty, so one from an earlier opening lasts until
     * onDestroy. The snapshotted city is marked selected by name before the first refreshCityList,
     * so the list shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_city);

        if(SelectCityActivity.savedCity == null)
        {
            SelectCityActivity.savedCity = LocationProvider.getInstance().getCurrentCity();
        }
        if (SelectCityActivity.savedVtm == null)
        {
            SelectCityActivity.savedVtm = LocationProvider.getInstance().getCurrentVtm();
        }

        List<CityInfo> cities = LocationProvider.getInstance().getCities(true);

        if (!CollectionUtils.isEmpty(cities) && SelectCityActivity.savedCity != null)
        {
            for (CityInfo cityInfo : cities)
            {
                if (cityInfo != null && cityInfo.getName() != null)
                {
                    cityInfo.setSelected(cityInfo.getName().equals(SelectCityActivity.savedCity.getName()));
                }
            }
        }

        bindViews();
        showManualHint();
        initTopBar();
        setupCityList();
        refreshCityList();

        if (!lacksLocationPermission())
        {
            requestLocation();
        }

        setupConfirmButton();
        disableOverScroll(cityList);
    }

    @Override
    protected void onDestroy()
    {
        // The pending confirmation and subscriptions are dropped so no callback touches the destroyed
        // views.
        confirmHandler.removeCallbacksAndMessages(null);
        if (disposables != null)
        {
            disposables.dispose();
            disposables = null;
        }

        SelectCityActivity.savedCity = null;
        SelectCityActivity.savedVtm = null;

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // Logged on every resume, not just on first display.
        trackScreenView();
        super.onResume();
    }
}
