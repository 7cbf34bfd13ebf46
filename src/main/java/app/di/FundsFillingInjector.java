package app.di;

import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;

/**
 * Implemented by FundsFillingActivityComponent; instances come only from its builder.
 */
public interface FundsFillingInjector {
    void inject(FundsFillingActivity fundsFillingActivity);
}
