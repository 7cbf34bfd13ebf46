/*
 * Single-method contract that receives an AboutActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.about.AboutActivity;

public interface AboutActivityInjector {
    void injectMembers(AboutActivity aboutActivity);
}
