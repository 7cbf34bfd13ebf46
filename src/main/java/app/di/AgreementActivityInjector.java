/*
 * Single-method contract that receives an AgreementActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

public interface AgreementActivityInjector {
    void injectMembers(AgreementActivity agreementActivity);
}
