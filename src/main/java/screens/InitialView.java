package screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrenix.taxophone.view.activities.SelectCityActivity;

import app.radius.TaxiCompanyRepository;
import location.LocationProvider;

/**
 * A screen of the start: the push screen and the main screen. The network error dialog
 * (DialogsActivity.showNetworkErrorDialog) hands its buttons to it. Every InitialView is an
 * activity, so startActivity is the activity's own. The other members are the push screen's; a
 * screen without them does nothing there.
 */
public interface InitialView {

    /** Loads the screen's data again. */
    void onReload();

    void startActivity(Intent intent);

    default void refreshScreen() {
    }

    default void closeScreen() {
    }

    /** "Retry". */
    default void onNetworkErrorPositiveClick() {
        onReload();
    }

    /** "Settings": the system's network settings. */
    default void onNetworkErrorNeutralClick() {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /** "Call": the dialer with the display phone of the chosen taxi service. */
    default void onCallClick() {
        String phone = TaxiCompanyRepository.getInstance()
                .getPhoneForDisplay(LocationProvider.getInstance().getSelectedVtm());
        if (!TextUtils.isEmpty(phone)) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        }
    }

    /** "Change the city". */
    default void onCityOfferClick() {
        SelectCityActivity.startSelection((Context) this);
    }

    default void copyVtmKey() {
    }

    default void onStateEmpty() {
    }

    default void onEmptyAction() {
    }

    default void onEmptyText(String text) {
    }

    default void onEmptyTap() {
    }

    default void onEmptyMessage(String message) {
    }

    default void onEmptyEvent() {
    }

    default void onIdleEvent() {
    }
}
