/*
 * Single-method contract that receives a TariffsActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsActivityInjector {
    void injectMembers(TariffsActivity tariffsActivity);
}
