/*
 * Static helpers that store a presenter and a view into an AuthActivity's fields, one plain
 * assignment each, with no checks.
 */
package app.auth2;

import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.auth.AuthContract;

public abstract class AuthActivityBinder {
  public static void setPresenter(AuthActivity authActivity, AuthContract authContract) {
    authActivity.presenter = authContract;
  }

  public static void setView(AuthActivity authActivity, AuthView authView) {
    authActivity.view = authView;
  }
}
