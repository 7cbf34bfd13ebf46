package storage;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import java.util.ArrayList;
import java.util.List;

import app.auth.AuthManager;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;

/**
 * The user's state the main screen reads without waiting: whether they came in through the phone
 * code, whether the start has finished, and the saved addresses last loaded (a load starts on the
 * first request; until it ends the list is empty).
 */
public class PreferencesStore {

    private static PreferencesStore instance;

    private volatile List savedAddresses = new ArrayList<>();
    private volatile boolean savedAddressesRequested;

    public static synchronized PreferencesStore getInstance() {
        if (instance == null) {
            instance = new PreferencesStore();
        }
        return instance;
    }

    public boolean isPhoneCodeFlow() {
        return AuthManager.getInstance().hasPhone();
    }

    public boolean isSecondRunDone() {
        return ApplicationProvider.getInstance().isSecondRunDone();
    }

    public List getSavedAddresses() {
        if (!savedAddressesRequested) {
            savedAddressesRequested = true;
            SavedAddressesProvider.getInstance().getSavedAddresses()
                    .subscribeOn(Schedulers.io())
                    .subscribe(list -> savedAddresses = list, error -> {
                        savedAddressesRequested = false;
                        ErrorLogger.getInstance().log(error);
                    });
        }
        return savedAddresses;
    }
}
