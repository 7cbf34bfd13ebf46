package notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import logging.ErrorLogger;
import pincode.NotificationsView;
import pincode.PinCodeView;
import push.PushMessageHandler;

/**
 * The PIN code screen's presenter. With a code set, the stored code must be entered before a new
 * one is taken; without one, a new code is entered twice. The new code is stored (hashed) by
 * ApplicationProvider and turns the code on. A forgotten code is reset only from the loading
 * screen, by signing out; the fingerprint does not stand for the code here.
 */
public class NotificationsRouterImpl implements NotificationsRouter, PinCodeView.PinCodeListener {

    ApplicationProvider applicationProvider;
    AuthManager authManager;
    PushMessageHandler pushMessageHandler;
    ErrorLogger errorLogger;
    PaymentManager paymentManager;
    ClientInfoRepository clientInfoRepository;
    Analytics analytics;

    private NotificationsRepository view;
    private NotificationsView callbacks;
    private PinCodeView.PinWorkMode mode = PinCodeView.PinWorkMode.SET;

    public NotificationsRouterImpl(Context context) {
        TaxophoneApplication.getInstance().getAppComponent().injectNotificationsRouter(this);
    }

    @Override
    public void attachView(NotificationsRepository view) {
        this.view = view;
    }

    @Override
    public void setCallbacks(NotificationsView callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void start() {
        String stored = applicationProvider.getPinCode();
        boolean codeSet = applicationProvider.isPinCodeEnabled() && stored != null && !stored.isEmpty();
        mode = codeSet ? PinCodeView.PinWorkMode.CHECK : PinCodeView.PinWorkMode.SET;
    }

    @Override
    public void init() {
        if (view == null) {
            return;
        }
        view.setPinListener(this);
        view.setCanUseFingerPrint(false);
        view.setWorkMode(mode);
        view.refresh();
    }

    @Override
    public void resume() {
        if (view != null) {
            view.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        if (callbacks != null) {
            callbacks.onFinish();
        }
    }

    @Override
    public void release() {
        if (view != null) {
            view.setPinListener(null);
        }
        view = null;
        callbacks = null;
    }

    /** The stored code was entered: now the new one. */
    @Override
    public void onPinCodeChecked() {
        mode = PinCodeView.PinWorkMode.SET;
        init();
    }

    @Override
    public void onPinCodeSet(@NonNull String code) {
        applicationProvider.setPin(code);
        applicationProvider.setPinEnabled(true);
        if (callbacks != null) {
            callbacks.onFinish();
        }
    }

    @Override
    public void onPinCodeForgotten() {
        if (callbacks != null) {
            callbacks.showError(R.string.pin_code_reset_message);
        }
    }

    /** Offers the system's settings when the fingerprint is not available or not enrolled. */
    @Override
    public void onFingerprintRequested() {
        if (callbacks != null) {
            callbacks.showBiometricDialog();
        }
    }
}
