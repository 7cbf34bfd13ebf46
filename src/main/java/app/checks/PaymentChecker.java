package app.checks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.payments.PaymentManager;

/**
 * Deeplink payments leave the app for the bank's app. They are possible only while the payment
 * manager holds a deeplink and some installed app can open it.
 */
public class PaymentChecker {

    public boolean isAvailable(Context context) {
        String deeplink = PaymentManager.getInstance().getDeeplinkUrl();
        if (context == null || TextUtils.isEmpty(deeplink)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public boolean isAllowed(Context context) {
        return isAvailable(context);
    }
}
