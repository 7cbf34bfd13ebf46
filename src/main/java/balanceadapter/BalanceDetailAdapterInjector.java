/*
 * Static setters that write each given dependency straight into one adapter field. None checks its
 * argument or returns anything, so a null leaves its field null. None reads another field, so the
 * calls may run in any order.
 */
package balanceadapter;

import android.content.Context;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import locale.LocaleProvider;
import logging.ErrorLogger;

/**
 * Field setters for BalanceDetailAdapter, one per dependency; AppComponent calls them when it injects a BalanceDetailAdapter.
 */
public final class BalanceDetailAdapterInjector {
    /**
     * Private, so the class is never instantiated and only its static setters are used.
     */
    private BalanceDetailAdapterInjector() {
    }

    public static void injectLocaleProvider(BalanceDetailAdapter instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }

    public static void injectErrorLogger(BalanceDetailAdapter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectPaymentManager(BalanceDetailAdapter instance, PaymentManager paymentManager) { instance.paymentManager = paymentManager; }

    public static void injectContext(BalanceDetailAdapter instance, Context context) { instance.context = context; }
}
