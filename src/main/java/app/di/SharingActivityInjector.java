/*
 * Single-method contract that receives a SharingActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingActivityInjector {
    void injectMembers(SharingActivity sharingActivity);
}
