/*
 * Contract that AuthActivityComponent builds; addToActivity sets an AuthActivity's presenter and
 * view.
 */
package app.di;

import com.zenrenix.taxophone.ui.auth.AuthActivity;

public interface AuthActivityInjector {
    void addToActivity(AuthActivity authActivity);
}
