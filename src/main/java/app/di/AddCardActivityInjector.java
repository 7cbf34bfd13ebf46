/*
 * Single-method contract that receives an AddCardActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

public interface AddCardActivityInjector {
    void injectMembers(AddCardActivity addCardActivity);
}
