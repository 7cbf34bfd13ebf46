package app.di;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;

/**
 * Implemented by PinCodeActivityComponent; instances come only from its builder.
 */
public interface PinCodeInjector {
    void inject(PinCodeActivity pinCodeActivity);
}
