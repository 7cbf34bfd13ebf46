/*
 * Applies a referral link read from AppRatingManager to the order being built and reports referral
 * problems in alert dialogs. checkReferralStatus turns the status string into go or stop.
 * applyReferralLink copies the link's addresses and crew type into OrderFacade and
 * CrewTypeRepository.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.ui.auth.AuthActivity;

import rating.AppRatingManager;
import app.settings.CrewTypeRepository;
import app.order.OrderFacade;
import alerts.AlertDialogs;

public class PromotionActivity extends AppCompatActivity {

    private void openAuthScreen() {
        AuthActivity.start(this);
    }

    protected void showReferralWarning(String message) {
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_ok, null);
        // The auth button is added only when the message text equals the need-auth string, which
        // is how the REF_NOT_AUTH case is recognised here.
        if (message.equals(getString(R.string.activity_referral_link_warning_need_auth)))  {
            builder.setNegativeButton(R.string.activity_referral_link_warning_need_auth_btn, this::openAuthScreen);
        }
        builder.setCancelable(true);
        builder.show(null);
    }

    protected void applyReferralLink() {
        CompareTaxiLink compareTaxiLink =
                AppRatingManager.getInstance().getCompareTaxiLink();
        // Only addresses with coordinates are copied, and each copied one is cleared from the link
        // so a later call does not apply it again; the crew type is selected on every call.
        AddressBeforeCreating addressFrom = compareTaxiLink.getAddressFrom();
        if (addressFrom != null && addressFrom.withCoordinates()) {
            OrderFacade.getInstance().setCachedDepartureAddress(addressFrom);
            compareTaxiLink.setAddressFrom(null);
        }
        AddressBeforeCreating addressTo = compareTaxiLink.getAddressTo();
        if (addressTo != null && addressTo.withCoordinates()) {
            // The destination is stored at index 1 of the cached addresses.
            OrderFacade.getInstance().setCachedAddressAt(1, addressTo);
            compareTaxiLink.setAddressTo(null);
        }
        CrewTypeRepository.getInstance().selectCrewTypeById(compareTaxiLink.getCrewTypeId());
    }

    protected boolean checkReferralStatus() {
        // Returns true for REF_OKAY and for any status not listed, false for the other four. Three
        // of those false cases also show a warning; REF_NOT_OPENED_FROM_LINK does not.
        switch (AppRatingManager.getInstance().getReferralStatus()) {
            case "REF_NOT_OPENED_FROM_LINK":
                return false;
            case "REF_OKAY":
                return true;
            case "REF_ALREADY_USED":
                showReferralWarning(getString(R.string.activity_referral_link_warning_already_used,
                        AppRatingManager.getInstance().getReferralOwnerName()));
                return false;
            case "REF_NOT_AUTH":
                showReferralWarning(getString(R.string.activity_referral_link_warning_need_auth));
                return false;
            case "REF_WRONG_VTM":
                showReferralWarning(AppRatingManager.getInstance().getWrongVtmMessage(this));
                return false;
        }

        return true;
    }
}
