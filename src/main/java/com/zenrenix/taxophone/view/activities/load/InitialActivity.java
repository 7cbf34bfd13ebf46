package com.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.base.OrderHistoryBaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.auth.AuthManager;
import app.order.OrderFacade;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import logging.ErrorLogger;
import pincode.IntroView;

/**
 * The launcher. It loads the data of the chosen city's taxi service (ApplicationProvider.loadVtmData)
 * and then opens the screen the state asks for: the city choice, a push message, the favourites,
 * the current orders or the main screen.
 */
public class InitialActivity extends OrderHistoryBaseActivity {

    private static final String EXTRA_PUSH = "com.zenrenix.taxophone.push_extra";
    private static final String EXTRA_FAVORITE_ID = "FAVORITE_ID";
    /** The departure the app was restarted with (AppRestoringActivity.restartApp). */
    private static final String EXTRA_DEPARTURE = "DEPARTURE_STRING";

    private final CompositeDisposable loading = new CompositeDisposable();

    private HashMap<String, String> pushData;
    private long favoriteId = -1;
    /** Set once the taxi service's data is loaded; only then may the next screen open. */
    private boolean dataReady;

    public static void startInitialActivity(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Starts the loading again from scratch, e.g. after the city was changed. */
    public static void restart(Context context) {
        startInitialActivity(context);
    }

    /** Loads first, then hands the push message over to PushActivity. */
    public static void startWithPushData(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (data != null) {
            intent.putExtra(EXTRA_PUSH, new HashMap<>(data));
        }
        context.startActivity(intent);
    }

    @Override
    public void prepareData() {
        bindSplashViews();

        Intent intent = getIntent();
        pushData = intent == null ? null : (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PUSH);
        favoriteId = intent == null ? -1 : intent.getLongExtra(EXTRA_FAVORITE_ID, -1);

        String departure = intent == null ? null : intent.getStringExtra(EXTRA_DEPARTURE);
        if (!TextUtils.isEmpty(departure)) {
            // The order being made starts from the address the app was restarted with (its JSON): the map and departure box open on it.
            OrderFacade.getInstance().setCachedDepartureAddress(new Gson().fromJson(departure, AddressBeforeCreating.class));
        }
    }

    private void bindSplashViews() {
        contentContainer = findViewById(R.id.splash_content_container);
        topBar = findViewById(R.id.splash_top_bar);
        splashImage = findViewById(R.id.splash_image);
        messageText = findViewById(R.id.splash_message);
        progressBar = findViewById(R.id.splash_progress);
        secondaryProgressBar = findViewById(R.id.splash_secondary_progress);
        placeholderView = findViewById(R.id.splash_placeholder);
        videoView = findViewById(R.id.splash_video);
        videoContainer = findViewById(R.id.splash_video_container);
    }

    @Override
    public void startLoading() {
        loading.clear();
        dataReady = false;
        // The taxi services and their cities come from the server first: every choice below rests on them.
        loading.add(LocationProvider.getInstance().refresh(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVtmsLoaded, error -> onLoadingError(error)));
    }

    private void onVtmsLoaded() {
        LocationProvider location = LocationProvider.getInstance();
        if (location.isCitySelectionRequired() || location.isVtmSelectionRequired()) {
            openNextScreen();
            return;
        }
        VtmInfo vtm = location.getSelectedVtm();
        if (vtm == null) {
            // No taxi service chosen yet: the city choice comes first.
            SelectCityActivity.startSelectionReset(this);
            finish();
            return;
        }

        ApplicationProvider provider = ApplicationProvider.getInstance();
        loading.add(provider.getReadySubject()
                .filter(ready -> Boolean.TRUE.equals(ready))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ready -> onDataReady(), error -> onLoadingError(error)));
        loading.add(provider.getAuthErrorSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> { }, error -> onLoadingError(error)));
        provider.loadVtmData(vtm);
    }

    private void onDataReady() {
        loading.clear();
        dataReady = true;
        if (AuthManager.getInstance().isAuthorized() && ApplicationProvider.getInstance().isPinCodeEnabled()) {
            // The PIN code is asked for before any other screen opens; the PIN screen's listener
            // calls openNextScreen once the code (or the fingerprint) is accepted or a new one is set.
            showPinScreen();
            return;
        }
        if (AuthManager.getInstance().isAuthorized()) {
            // A signed-in client without a PIN code is offered one; setting it or going on without
            // it opens the next screen.
            showIntroScreen(IntroView.IntroMode.INTRO);
            return;
        }
        openLoadedScreen();
    }

    /** After the loading (and the PIN code, when it is on) the screen the state asks for opens. */
    @Override
    public void openNextScreen() {
        LocationProvider location = LocationProvider.getInstance();
        if (!dataReady || location.isCitySelectionRequired() || location.isVtmSelectionRequired()) {
            super.openNextScreen();
            return;
        }
        openLoadedScreen();
    }

    private void openLoadedScreen() {
        if (pushData != null && !pushData.isEmpty()) {
            Intent intent = new Intent(this, PushActivity.class);
            intent.putExtra(EXTRA_PUSH, pushData);
            startActivity(intent);
        } else if (favoriteId > 0) {
            FavoriteActivity.start(this);
        } else if (AuthManager.getInstance().isAuthorized()
                && OrderFacade.getInstance().hasActiveOrdersList(false)) {
            CurrentOrdersActivity.launch(this, getListType());
        } else {
            MainActivity.start(this);
        }
        finish();
    }

    private void onLoadingError(Throwable error) {
        loading.clear();
        ErrorLogger.getInstance().log(error);
        if (error instanceof AuthErrors.UnauthorizedException) {
            AuthActivity.start(this);
            finish();
        } else if (messageText != null) {
            messageText.setText(TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        loading.dispose();
        super.onDestroy();
    }
}
